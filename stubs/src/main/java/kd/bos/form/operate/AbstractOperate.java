package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractOperate {
    private final String operateKey;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
