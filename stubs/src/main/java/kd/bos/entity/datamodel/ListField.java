package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.SortType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ListField {
    private final String key;
    private String fieldName;
    private String entityName;
    private boolean client;
    private SortType sortType;
    private IDataEntityProperty srcFieldProp;

    public ListField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The query field: the key, or "entry.field" for an entry's field. */
    public String getFieldName() {
        return fieldName == null ? key : fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
