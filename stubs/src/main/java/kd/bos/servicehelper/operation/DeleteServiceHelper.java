package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DeleteServiceHelper {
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
