package kd.bos.entity.operate.result;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OperateErrorInfo {
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }
    private String message;
    private String errorLevel;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
