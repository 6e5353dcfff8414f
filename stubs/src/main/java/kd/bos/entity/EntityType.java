package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** A property of this type or of its entries, at any depth. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String name) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getProperty(name);
        for (kd.bos.dataentity.metadata.IDataEntityProperty q : getProperties()) {
            if (p == null && q instanceof kd.bos.entity.property.EntryProp) {
                p = ((kd.bos.entity.property.EntryProp) q).getItemType().findProperty(name);
            }
        }
        return p;
    }
}
