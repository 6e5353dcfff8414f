package kd.bos.dataentity.metadata.dynamicobject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DynamicSimpleProperty extends DynamicProperty {
    private boolean primaryKey;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }
    private String tableGroup;

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** An ignored property has no column. */
    public void setDbIgnore(boolean dbIgnore) {
        if (dbIgnore) {
            alias = null;
        }
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }
}
