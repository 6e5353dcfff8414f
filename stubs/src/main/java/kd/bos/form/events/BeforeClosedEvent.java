package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
