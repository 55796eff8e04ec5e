/*
 * Mutable response holder with a code, a message and an untyped payload; callers such as CAService
 * compare the code with ErrorType.SUCCESS and cast the payload to the type they expect.
 */
package kd.imc.bdm.common.message.model;

/**
 * @Description 接口返回
 */
public class MsgResponse {

    private String errorCode;

    private String errorMsg;

    /**
     * Untyped payload; its real type depends on the service call, for example a JSONArray in
     * CAService.batchApplyCA.
     */
    private Object data;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
