package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DynamicProperty implements IDataEntityProperty, Cloneable, java.io.Serializable {
    protected String name;
    protected LocaleString displayName;
    protected DynamicObjectType parent;
    protected Object defaultValue;
    protected String alias;
    protected Class<?> propertyType = Object.class;
    /** The type word of the stand-in's metadata file, e.g. "text" or "basedata:bd_material". */
    protected String typeName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean isDbIgnore() {
        return alias == null;
    }

    /** Turns a value typed by a user or a plug-in into this property's Java value. */
    public Object convert(Object value) {
        return value;
    }

    @Override
    public DynamicProperty clone() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /** The position of this property in its type. */
    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }

    public void setDbIgnore(boolean dbIgnore) {
        if (dbIgnore) {
            alias = null;
        }
    }
}
