package kd.bos.entity.operate.result;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OperateErrorInfo {
    private String message;
    private String errorLevel;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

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

    private Object pkValue;

    public Object getPkValue() {
        return pkValue;
    }
}
