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

    private kd.bos.dataentity.entity.LocaleString caption;

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    private String entryKey;

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Enables or disables this column's cell in one entry row. */
    public void setEnable(String fieldKey, boolean enable, int row) {
        if (view.getModel().getDataEntityType().getProperty(key) != null) {
            view.setEnable(enable, key);
            return;
        }
        view.setEnable(enable, row, key);
    }

    public String getFieldKey() {
        return key;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().findProperty(key);
    }

    /**
     * Does nothing in this stub, unlike the platform, where it hides the field's tips on the
     * client.
     */
    public void hideTips() {
    }
}
