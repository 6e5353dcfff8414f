package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeClosedEvent extends EventObject {
    private boolean checkDataChange;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
