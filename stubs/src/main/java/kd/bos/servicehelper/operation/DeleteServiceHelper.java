package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/** Stand-in for the platform's delete service: removes the records that pass the filters. */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.load(entity, filters)) {
            Store.get().delete(entity, o.getPkValue());
            n++;
        }
        return n;
    }
}
