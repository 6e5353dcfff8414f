package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OperationResult {
    private boolean success;
    private List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }
}
