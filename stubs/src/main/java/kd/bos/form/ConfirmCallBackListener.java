package kd.bos.form;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ConfirmCallBackListener {
    private final Object plugin;
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
