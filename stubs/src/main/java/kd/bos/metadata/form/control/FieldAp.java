package kd.bos.metadata.form.control;

import java.io.Serializable;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FieldAp implements Serializable {
    private String lock;
    private boolean hidden;

    /** The statuses in which the field is locked, e.g. "new,edit". */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
