package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Stand-in for the platform's class of this name: an operation a form runs, by its key and type. */
public abstract class AbstractOperate {
    private String operateKey;
    private String operateType;
    private final OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public OperateOption getOption() {
        return option;
    }
}
