package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SaveServiceHelper {
    /** Stores the records (new ones get ids) and returns them. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.get().save(o);
        }
        return objs;
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        save(objs);
    }
}
