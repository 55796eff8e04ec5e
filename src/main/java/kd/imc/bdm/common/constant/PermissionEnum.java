/*
 * Names the licensed services. Their numbers are the servergroup values that
 * ImcLicenseServiceHelper sends to the license service.
 */
package kd.imc.bdm.common.constant;

/**
 * @Description 许可服务，编号即服务分组(servergroup)
 */
public enum PermissionEnum {

    /**
     * "0" is also the test syncPermssion2Aws uses to choose the issue product number over the
     * receive one.
     */
    ISSUE_INVOICE_SERVICE("0", "开票服务"),

    COLLECT_INVOICE_SERVICE("1", "收票服务"),

    INVOICE_WARNING_SERVICE("2", "发票预警服务");

    private final String permissionNo;
    private final String name;

    PermissionEnum(String permissionNo, String name) {
        this.permissionNo = permissionNo;
        this.name = name;
    }

    public String getPermissionNo() {
        return permissionNo;
    }

    public String getName() {
        return name;
    }
}
