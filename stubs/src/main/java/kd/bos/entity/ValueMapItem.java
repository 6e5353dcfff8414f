package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ValueMapItem implements Serializable {
    private String value;
    private LocaleString name;
    private boolean itemVisible = true;

    public ValueMapItem() {
    }

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        // The image key is dropped here; the platform's item keeps it.
        this(value, name);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
