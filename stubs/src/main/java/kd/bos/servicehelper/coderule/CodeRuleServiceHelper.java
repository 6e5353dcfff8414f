package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's coding rules: the entity's id in capitals and a counter per entity. */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        int n = COUNTERS.computeIfAbsent(entity, k -> new AtomicInteger()).incrementAndGet();
        return entity.substring(entity.indexOf('_') + 1).toUpperCase() + String.format("%04d", n);
    }

}
