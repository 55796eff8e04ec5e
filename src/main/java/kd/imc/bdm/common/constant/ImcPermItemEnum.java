/*
 * Each constant holds an opaque permission id and a Chinese display name, read through getPermId
 * and getName. The ids are fixed strings: renaming a constant leaves its id unchanged, while
 * editing an id changes which permission the constant points to.
 */
package kd.imc.bdm.common.constant;

/**
 * @Description 权限项
 */
public enum ImcPermItemEnum {

    ITEM_SAVE("47150e89000000ac", "保存"),

    IMC_APPLY_CA("4730fc9f000000ac", "申请CA"),

    IMC_PERMISSION_AUTH("4730fc9f000001ac", "授权"),

    BDM_PERMISSION_AUTH("4730fc9f000001ac", "授权"),

    BDM_CANCEL_AUTH("4730fc9f000002ac", "取消授权"),

    BDM_SYNC_AUTH("4730fc9f000003ac", "同步授权"),

    BDM_SYNC_CANCEL_AUTH("4730fc9f000004ac", "同步取消授权"),

    BDM_MAINTAIN_PRODUCT_NUMBER("4730fc9f000005ac", "维护产品序列号"),

    CREATE_QRCODE("4730fc9f000006ac", "生成二维码"),

    ITEM_DOWNLOAD("4730fc9f000007ac", "下载");

    private final String permId;
    private final String name;

    ImcPermItemEnum(String permId, String name) {
        this.permId = permId;
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public String getName() {
        return name;
    }
}
