package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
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

    private kd.bos.dataentity.entity.LocaleString caption;

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().findProperty(key);
    }

    /** Enables or locks the field: a header field whole, an entry field in the row given. */
    public void setEnable(String elementKey, boolean enable, int row) {
        if (view.getModel().getDataEntityType().getProperty(key) != null) {
            view.setEnable(enable, key);
        } else {
            view.setEnable(enable, row, key);
        }
    }

    public void hideTips() {
    }
}
