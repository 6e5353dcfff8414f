package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ComboItem implements Serializable {
    private int seq;
    private LocaleString caption;
    private String value;

    public ComboItem(int seq, LocaleString caption, String value) {
        this.seq = seq;
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    public ComboItem() {
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
