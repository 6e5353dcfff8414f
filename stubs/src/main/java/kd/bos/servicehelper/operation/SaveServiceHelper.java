package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the platform's save service: the records are written to the store, new ones get ids. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.get().save(o);
        }
        return dataEntities;
    }
}
