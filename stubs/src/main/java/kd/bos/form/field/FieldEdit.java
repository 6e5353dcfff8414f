package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getFieldKey() {
        return key;
    }

    private kd.bos.dataentity.entity.LocaleString caption;

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }
}
