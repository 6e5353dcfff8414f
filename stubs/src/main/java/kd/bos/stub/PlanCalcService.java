package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for another application's planning calculation service, which a schedule plan's rule
 * calls by name (host.properties: service.PlanCalcService). The calculation engine is not rebuilt:
 * a run records its log (mrp_caculate_log) as finished and returns the log's id; status reports the
 * run status of a log.
 */
public class PlanCalcService {
    public Map<String, Object> calc(String planProgram) {
        DynamicObject log = Meta.get("mrp_caculate_log").getType().createInstance();
        log.set("plangramentity", planProgram);
        log.set("runstatus", "finished");
        Store.get().save(log);
        log.set("number", "CL" + log.getPkValue());
        Store.get().save(log);
        Map<String, Object> result = new HashMap<>();
        result.put("logId", log.getPkValue());
        return result;
    }

    public Map<String, Object> status(Long logId) {
        DynamicObject log = Store.get().loadSingle("mrp_caculate_log", logId);
        Map<String, Object> result = new HashMap<>();
        result.put("status", log == null ? null : log.getString("runstatus"));
        return result;
    }
}
