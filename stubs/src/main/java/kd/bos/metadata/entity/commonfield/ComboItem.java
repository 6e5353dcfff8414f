package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class ComboItem {
    private String value;
    private LocaleString caption;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
