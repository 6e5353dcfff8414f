package kd.bos.mutex;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's data mutex: locks on data objects, kept as bos_datamutex records of
 * the stand-in's store with the user that took each. A strict require fails while anyone holds the
 * lock, the same user included; a plain one passes for the holder.
 */
public class DataMutex implements AutoCloseable {
    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object id, Object groupId, Object entityKey) {
        return entityKey + "/" + groupId + "/" + id;
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        long user = RequestContext.get().getCurrUserId();
        synchronized (Store.get()) {
            for (Map<String, Object> p : params) {
                String id = String.valueOf(p.get("dataObjId"));
                String k = key(id, p.get("groupId"), p.get("entityKey"));
                DynamicObject held = Store.get().loadSingle("bos_datamutex", k);
                if (held == null) {
                    DynamicObject lock = EntityMetadataCache.getDataEntityType("bos_datamutex").createInstance();
                    lock.setPkValue(k);
                    lock.set("userid", user);
                    lock.set("operationkey", p.get("operationKey"));
                    Store.get().save(lock);
                }
                result.put(id, held == null || (!Boolean.TRUE.equals(p.get("isStrict")) && held.getLong("userid") == user));
            }
        }
        return result;
    }

    public Map<String, String> getLockInfo(String id, String groupId, String entityKey) {
        DynamicObject held = Store.get().loadSingle("bos_datamutex", key(id, groupId, entityKey));
        if (held == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", held.getString("userid"));
        info.put("operationkey", held.getString("operationkey"));
        return info;
    }

    public void batchRelease(List<Map<String, Object>> params) {
        for (Map<String, Object> p : params) {
            Store.get().delete("bos_datamutex", key(p.get("dataObjId"), p.get("groupId"), p.get("entityKey")));
        }
    }

    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        Map<String, Object> p = new HashMap<>();
        p.put("dataObjId", dataObjId);
        p.put("groupId", groupId);
        p.put("entityKey", entityKey);
        p.put("operationKey", operationKey);
        p.put("isStrict", isStrict);
        return batchrequire(java.util.Collections.singletonList(p)).get(dataObjId);
    }

    /** Releases the lock of this record and operation, whatever group took it. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        for (DynamicObject held : kd.bos.stub.Query.load("bos_datamutex", new kd.bos.orm.query.QFilter("operationkey", "=", operationKey).toArray())) {
            String k = String.valueOf(held.getPkValue());
            if (k.startsWith(entityKey + "/") && k.endsWith("/" + dataObjId)) {
                Store.get().delete("bos_datamutex", k);
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
    }
}
