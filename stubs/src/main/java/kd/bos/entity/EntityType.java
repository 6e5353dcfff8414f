package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class EntityType extends DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
    public EntityType(String name) {
        super(name);
    }
}
