/*
 * Unchecked exception that carries a user-facing message, keeping the same text as the exception
 * message so logs and the user see the same words.
 */
package kd.imc.bdm.common.message.exception;

/**
 * @Description 业务提示异常，errorMsg为给用户看的提示
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorMsg;

    public MsgException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
