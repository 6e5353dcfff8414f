package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IBasedataField {
    String getBaseEntityId();

    DynamicObjectType getComplexType();
}
