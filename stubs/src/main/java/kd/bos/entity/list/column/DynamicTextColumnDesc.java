package kd.bos.entity.list.column;

import kd.bos.list.ColumnDesc;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key);
    }

    public String getFieldKey() {
        return getKey();
    }
}
