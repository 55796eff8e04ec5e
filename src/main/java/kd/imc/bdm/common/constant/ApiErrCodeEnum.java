/*
 * Pairs each invoice-issue input check with a numeric code from 1101 to 1103 and the Chinese
 * message shown when goods name, buyer name or buyer tax number is too long.
 */
package kd.imc.bdm.common.constant;

/**
 * @Description 开票接口校验错误
 */
public enum ApiErrCodeEnum {

    INVOICE_OPEN_GOODNAMELENGTH("1101", "商品名称长度不能超过100个字符"),

    INVOICE_OPEN_BUYERNAME_CHECK("1102", "购方名称长度不能超过100个字符"),

    INVOICE_OPEN_BUYERID_CHECK("1103", "购方税号长度不能超过20个字符");

    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
