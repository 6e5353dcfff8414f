package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public ComboItem(LocaleString caption, Object value) {
        this(caption, value == null ? null : value.toString());
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }

    private boolean itemVisible = true;

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
