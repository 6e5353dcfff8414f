package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }
}
