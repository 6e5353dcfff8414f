package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IListColumn {
    String getKey();

    String getListFieldKey();

    void setCaption(LocaleString caption);

    void setVisible(int visible);
}
