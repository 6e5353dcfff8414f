/*
 * Keeps one static concurrent map per cache type, each mapping a plan order id to a text value.
 * Callers get the type name from getType4PlanOrderDropStatus and pass it to clearCache to drop a
 * single order's value.
 */
package kd.mpscmm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 计划订单缓存: values cached per plan order, grouped by type; a plan order's entry is cleared when
 * its saved data changes.
 */
public class PlanOrderCacheMrg {
    private static final String TYPE_DROPSTATUS = "planorder_dropstatus";
    /**
     * The outer key is the cache type and the inner key is the plan order id; the concurrent outer
     * map lets requests on different threads look up types at the same time.
     */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    /** The cache type of the plan orders' drop status. */
    public static String getType4PlanOrderDropStatus() {
        return TYPE_DROPSTATUS;
    }

    public static void clearCache(String type, String planOrderId) {
        // An unknown type, or an order with no value under it, is a no-op; the type's map stays
        // even when it becomes empty.
        Map<String, String> values = CACHE.get(type);
        if (values != null) {
            values.remove(planOrderId);
        }
    }
}
