package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : Store.get().loadSingle(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        // selectProperties is ignored, so the whole record comes back, unlike the platform, which
        // loads only the listed properties.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = Query.load(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored here too, so full records come back, unlike the platform,
        // which fills only the listed properties.
        return Query.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        // Nothing is cached: each call reads the store again, unlike the platform, which serves
        // repeat reads from its cache.
        return loadSingle(entity, selectProperties, filters);
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        Query.load(entity, filters).forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    public static DynamicObject loadSingle(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /** Base data fields that hold only a key get the record it names. */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
        for (Object o : objects) {
            DynamicObject d = (DynamicObject) o;
            for (IDataEntityProperty p : type.getProperties()) {
                Object v = d.values().get(p.getName());
                if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                    d.set(p.getName(), ((BasedataProp) p).convert(v));
                }
            }
        }
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = load(entity, selectProperties, filters);
        if (orderBy != null && !orderBy.isBlank()) {
            String field = orderBy.trim().split("\\s+")[0];
            java.util.Comparator<DynamicObject> cmp = (a, b) -> QFilter.compare(a.get(field), b.get(field));
            java.util.Arrays.sort(rows, orderBy.trim().toLowerCase().endsWith(" desc") ? cmp.reversed() : cmp);
        }
        return rows;
    }

    public static DynamicObject[] load(Object[] pks, kd.bos.entity.MainEntityType type) {
        java.util.List<DynamicObject> list = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = loadSingle(pk, type.getName());
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /** The records that pass the filters, by pk. */
    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        Query.load(entity, filters).forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return load(type.getName(), "id", new QFilter("id", "in", pks).toArray());
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = loadSingle(pk, entity);
            if (o != null) {
                map.put(o.getPkValue(), o);
            }
        }
        return map;
    }
}
