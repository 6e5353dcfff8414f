package kd.bos.form;

import java.io.Serializable;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class CloseCallBack implements Serializable {
    private transient Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
