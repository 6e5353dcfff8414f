package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DeleteServiceHelper {
    /** Deletes the records that pass the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.load(entity, filters)) {
            Store.get().delete(entity, o.getPkValue());
            n++;
        }
        return n;
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> list = Query.load(entity, filters);
        for (DynamicObject o : list) {
            Store.get().delete(entity, o.getPkValue());
        }
        return list.size();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(type.getName(), pk);
        }
    }
}
