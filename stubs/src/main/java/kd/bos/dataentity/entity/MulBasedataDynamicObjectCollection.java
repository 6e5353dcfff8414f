package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's class of this name: the rows of a multi-select base-data field (pkid, fbasedataid). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        super(itemType, parent);
    }
}
