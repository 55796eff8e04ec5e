/*
 * Request for the tax bureau login check or login status. eleLogin converts this object to a JSON
 * body with fastjson, adds taxNo, and posts to the path held in request_path.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * @Description 电子税局登录检测/登录状态请求
 */
public class AllEleLoginRequestDTO {

    /**
     * Read by eleLogin as the endpoint to call; the getter name keeps the underscore, so the
     * property is named request_path.
     */
    private String request_path;
    private String account;
    /**
     * A Boolean that stays null when unset, unlike a primitive false.
     */
    private Boolean checkAuth;
    private String operationType;
    private String longLinkName;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Boolean getCheckAuth() {
        return checkAuth;
    }

    public void setCheckAuth(Boolean checkAuth) {
        this.checkAuth = checkAuth;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getLongLinkName() {
        return longLinkName;
    }

    public void setLongLinkName(String longLinkName) {
        this.longLinkName = longLinkName;
    }
}
