package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Query.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return Query.query(entity, select, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new kd.bos.stub.Rows(Query.query(entity, select, filters, orderBy, -1));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }
}
