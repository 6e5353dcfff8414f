package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ValueMapItem {
    private final LocaleString name;
    private final String value;

    public ValueMapItem(LocaleString name, String value) {
        this.name = name;
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
