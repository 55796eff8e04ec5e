/*
 * Pairs a service path under /aws/etax with a display name. eleLogin posts to whatever path a
 * request's request_path holds.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * @Description 数电接口类型，requestPath为发票服务的接口路径
 */
public enum AllEleInterfaceTypeEnum {

    LOGIN_CHECK("/aws/etax/loginCheck", "登录检测"),

    GET_LOGIN_STATUS("/aws/etax/loginStatus", "获取登录状态");

    private final String requestPath;
    private final String name;

    AllEleInterfaceTypeEnum(String requestPath, String name) {
        this.requestPath = requestPath;
        this.name = name;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getName() {
        return name;
    }
}
