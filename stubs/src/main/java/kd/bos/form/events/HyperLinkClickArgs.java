package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class HyperLinkClickArgs {
    private final String fieldName;
    private final EventObject hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, EventObject hyperLinkClickEvent) {
        this.fieldName = fieldName;
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public EventObject getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
