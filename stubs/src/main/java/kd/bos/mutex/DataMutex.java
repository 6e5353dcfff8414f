package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's data mutex: written from the project's calls only; locks held within this JVM. */
public class DataMutex {
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    /** Takes the lock of this record and operation; false when it is already held. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        return LOCKS.putIfAbsent(entityKey + "/" + dataObjId + "/" + operationKey, groupId) == null;
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return LOCKS.remove(entityKey + "/" + dataObjId + "/" + operationKey) != null;
    }

    /** Drops every lock (a fresh host for each test script). */
    public static void reset() {
        LOCKS.clear();
    }
}
