package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class Field {
    protected String id;
    protected String key;
    protected LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
