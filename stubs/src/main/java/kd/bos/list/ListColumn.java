package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's list column: its key, the query field it shows, caption and visibility. */
public class ListColumn implements IListColumn {
    private final String key;
    private final String listFieldKey;
    private LocaleString caption;
    private int visible = 1;

    public ListColumn(String key, String listFieldKey) {
        this.key = key;
        this.listFieldKey = listFieldKey;
        this.caption = new LocaleString(key);
    }

    public String getKey() {
        return key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
