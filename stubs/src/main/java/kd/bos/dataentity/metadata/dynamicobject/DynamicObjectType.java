package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DynamicObjectType implements Cloneable, kd.bos.dataentity.metadata.IDataEntityType {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected DynamicObjectType parent;
    protected LinkedHashMap<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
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

    public void registerProperty(IDataEntityProperty p) {
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
        properties.put(p.getName(), p);
    }

    public IDataEntityProperty addProperty(String propName) {
        DynamicProperty p = new DynamicProperty();
        p.setName(propName);
        registerProperty(p);
        return p;
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection(properties.values());
    }

    public DynamicProperty getProperty(String propName) {
        return propName == null ? null : (DynamicProperty) properties.get(propName);
    }

    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    public Map<String, IDataEntityProperty> propertyMap() {
        return properties;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public DynamicObjectType clone() throws CloneNotSupportedException {
        try {
            DynamicObjectType t = (DynamicObjectType) super.clone();
            t.properties = new LinkedHashMap<>(properties);
            return t;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public void addProperty(IDataEntityProperty p) {
        registerProperty(p);
    }

    public void registerComplexProperty(IDataEntityProperty p) {
        registerProperty(p);
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void registerSimpleProperty(DynamicSimpleProperty p) {
        registerProperty(p);
    }
}
