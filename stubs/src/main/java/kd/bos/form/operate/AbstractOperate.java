package kd.bos.form.operate;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractOperate {
    private String operateKey;
    private Object view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public Object getView() {
        return view;
    }

    public void setView(Object view) {
        this.view = view;
    }
}
