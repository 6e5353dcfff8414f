package kd.bos.form.operate;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
