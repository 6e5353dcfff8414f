package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.get().save(objects[i]);
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }
}
