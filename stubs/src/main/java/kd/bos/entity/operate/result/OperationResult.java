package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OperationResult {
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    private final List<IOperateInfo> errors = new ArrayList<>();

    /** Records a failure: the operation is then not successful. */
    public void addError(String text) {
        errors.add(() -> text);
        success = false;
        message = message == null ? text : message + text;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
