package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The properties of this entity, in metadata order. */
    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(super.getProperties());
    }

    /** The fields of this entity (not its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : super.getProperties()) {
            if (p instanceof FieldProp) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** A property of this type or of its entries, at any depth. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        for (IDataEntityProperty q : getProperties()) {
            if (p == null && q instanceof kd.bos.entity.property.EntryProp) {
                p = ((kd.bos.entity.property.EntryProp) q).getItemType().findProperty(name);
            }
        }
        return p;
    }
}
