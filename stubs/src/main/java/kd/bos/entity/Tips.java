package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Tips {
    private LocaleString content;
    private String type;

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
