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

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }

    /** The query's flat rows as a DataSet; a select field "path alias" or "path as alias" is read under the alias. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        java.util.List<String> fields = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String f : select.split(",")) {
            String[] nameAs = f.trim().split("\\s+(?:(?i:as)\\s+)?");
            fields.add(nameAs[0] + " as " + nameAs[nameAs.length - 1]);
            names.add(nameAs[nameAs.length - 1]);
        }
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        for (DynamicObject o : Query.query(entity, String.join(",", fields), filters, orderBy, -1)) {
            java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
            names.forEach(n -> row.put(n, o.get(n)));
            rows.add(row);
        }
        return new kd.bos.algo.DataSet(names.toArray(new String[0]), rows);
    }

}
