package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the platform's save service: stores whole records in the stand-in's store. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects, OperateOption option) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.get().save(objects[i]);
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] objects, OperateOption option) {
        save(objects, option);
    }
}
