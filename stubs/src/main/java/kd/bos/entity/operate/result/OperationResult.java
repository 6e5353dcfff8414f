package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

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

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
