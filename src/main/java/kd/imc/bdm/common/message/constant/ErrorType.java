/*
 * Interface return codes: "0000" means success and "9999" failure; the services compare response
 * code strings with SUCCESS.getCode().
 */
package kd.imc.bdm.common.message.constant;

/**
 * @Description 接口返回码
 */
public enum ErrorType {

    SUCCESS("0000", "成功"),

    FAIL("9999", "失败");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
