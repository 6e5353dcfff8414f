package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the header and of the entries, in metadata order. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && p != type.getPrimaryKey() && !"seq".equals(p.getName())) {
                all.putIfAbsent(p.getName(), p);
            } else if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** Finds a property of the header or of any entry; entries themselves too. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof EntryProp && (p = find(((EntryProp) q).getItemType(), name)) != null) {
                return p;
            }
        }
        return null;
    }

    public Map<String, EntryType> getAllEntities() {
        Map<String, EntryType> all = new LinkedHashMap<>();
        entries(this, all);
        return all;
    }

    private static void entries(DynamicObjectType type, Map<String, EntryType> all) {
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof EntryProp) {
                all.put(q.getName(), ((EntryProp) q).getItemType());
                entries(((EntryProp) q).getItemType(), all);
            }
        }
    }

    /** A copy whose properties and entry types are copies too, so that a plug-in may change it. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType t = (MainEntityType) super.clone();
        copyProperties(t);
        return t;
    }

    private static void copyProperties(DynamicObjectType t) throws CloneNotSupportedException {
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty copy = ((DynamicProperty) p).clone();
            if (copy instanceof EntryProp) {
                EntryType et = (EntryType) ((EntryProp) copy).getItemType().clone();
                et.setParent(t);
                copyProperties(et);
                ((EntryProp) copy).setItemType(et);
            }
            t.registerProperty(copy);
        }
    }

    @Override
    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) super.getProperty(propName);
    }
}
