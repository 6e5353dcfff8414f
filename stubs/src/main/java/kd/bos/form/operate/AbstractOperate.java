package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractOperate {
    private String operateKey;
    private String type;
    private IFormView view;
    private OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
