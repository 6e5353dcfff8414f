package kd.bos.entity.operate.result;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OperationResult {
    private final boolean success;

    public OperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
