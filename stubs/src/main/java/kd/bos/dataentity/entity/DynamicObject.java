package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DynamicObject {
    private DynamicObjectType type;
    private DynamicObject parent;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return values.containsKey("id") || !(pk instanceof DynamicProperty) ? values.get("id") : ((DynamicProperty) pk).getDefaultValue();
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty p) {
        return get(p.getName());
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            Object v = values.get(name);
            if (v == null && !values.containsKey(name) && p instanceof DynamicProperty) {
                v = ((DynamicProperty) p).getDefaultValue();
            }
            if (v == null && p instanceof kd.bos.entity.property.MulBasedataProp) {
                v = new MulBasedataDynamicObjectCollection(((kd.bos.entity.property.MulBasedataProp) p).getItemType(), this);
                values.put(name, v);
            }
            if (v == null && p instanceof EntryProp) {
                v = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
                values.put(name, v);
            }
            return v;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            String base = ((BasedataProp) type.getProperty(name.substring(0, name.length() - 3))).getBaseEntityId();
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : kd.bos.stub.Meta.exists(base) && kd.bos.stub.Meta.get(base).isTextPk() ? null : (Object) 0L;
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        if (type.getProperty(name) == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            BasedataProp p = (BasedataProp) type.getProperty(name.substring(0, name.length() - 3));
            values.put(p.getName(), p.convert(value));
            return;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    /** The values held, by property name (stand-in helper for the store and the console). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        Object number = values.get("number");
        Object name = values.get("name");
        return number != null || name != null ? number + " " + name : type.getName() + ":" + getPkValue();
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** A parent given by its pk (not a loaded record) is not held. */
    public void setParent(Object parent) {
        if (parent instanceof DynamicObject) {
            setParent((DynamicObject) parent);
        }
    }
}
