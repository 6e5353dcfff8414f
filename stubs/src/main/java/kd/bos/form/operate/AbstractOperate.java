package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AbstractOperate {
    private String operateKey;
    private IFormView view;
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

    /** The operation object of an operation type, as the view hands it to the plug-ins' events. */
    public static AbstractOperate of(String type, String key, IFormView view) {
        AbstractOperate op;
        switch (type) {
            case "save": op = new kd.bos.entity.operate.Save(); break;
            case "saveandnew": op = new kd.bos.entity.operate.SaveAndNew(); break;
            case "submit": op = new kd.bos.entity.operate.Submit(); break;
            case "audit": op = new kd.bos.entity.operate.Audit(); break;
            case "delete": op = new kd.bos.entity.operate.Delete(); break;
            default: op = new FormOperate();
        }
        op.setOperateKey(key);
        op.setView(view);
        return op;
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
