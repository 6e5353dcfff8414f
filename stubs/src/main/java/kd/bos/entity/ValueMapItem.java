package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
