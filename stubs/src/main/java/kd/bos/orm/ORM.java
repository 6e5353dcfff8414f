package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.get().newId();
    }

    /** The whole records of the entity that pass the filters. */
    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null, Query.load(entity, filters));
    }

    public void update(DynamicObjectCollection objects) {
        for (DynamicObject o : objects) {
            Store.get().save(o);
        }
    }

    public DynamicObject newDynamicObject(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }
}
