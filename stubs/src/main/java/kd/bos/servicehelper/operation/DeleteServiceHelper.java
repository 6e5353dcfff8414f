package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

/** Stand-in for the platform's delete service: the records are removed from the store. */
public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(type.getName(), pk);
        }
        return pks.length;
    }
}
