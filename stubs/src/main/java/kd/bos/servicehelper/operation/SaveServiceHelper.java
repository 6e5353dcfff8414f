package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the platform's save service: stores the records whole. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            Store.get().save(objs[i]);
            pks[i] = objs[i].getPkValue();
        }
        return pks;
    }
}
