package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AbstractOperate {
    private String operateKey;
    private OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
