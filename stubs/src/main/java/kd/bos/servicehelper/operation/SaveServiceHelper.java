package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.get().save(o);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
