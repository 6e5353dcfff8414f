package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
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

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }

    /** The query's rows as a data set, fields named as the select names them. */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Query.query(entity, select, filters, orderBy, -1);
        List<String> names = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
        List<Map<String, Object>> values = new ArrayList<>();
        rows.forEach(r -> values.add(new LinkedHashMap<>(r.values())));
        return new DataSet(names.toArray(new String[0]), values);
    }
}
