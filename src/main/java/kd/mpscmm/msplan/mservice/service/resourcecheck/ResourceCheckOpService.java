/*
 * Starts one resource check run from a service call, by configuration number. It finds the
 * audited, enabled configuration, turns the entered parameters into business record ids, builds
 * the run's result data, and then runs the checks at once in the calling thread. The returned map
 * starts with result false and becomes true only after the checks have run. Every early return
 * carries a msg.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查服务：按编码启动一个检查
 */
public class ResourceCheckOpService {

    /**
     * Starts the audited, enabled check with the number on the parameters entered. Every parameter
     * needs a value. Returns {"result", "logid" (the log's tagid as text), "msg"}.
     */
    public Map<String, Object> start(String number, List<Map<String, String>> params, long useOrg) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", false);
        DynamicObject check = BusinessDataServiceHelper.loadSingle("msplan_resourcecheck", "id",
                new QFilter("number", "=", number).and("status", "=", "C").and("enable", "=", "1").toArray());
        if (check == null) {
            map.put("msg", String.format("资源检查配置“%s”不存在或不处于已审核且可用状态。", number));
            return map;
        }
        Set<Long> bizIds = null;
        // With no parameters, bizIds stays null and the whole configuration runs. With parameters,
        // the run is limited to the ids they select.
        if (params != null && !params.isEmpty()) {
            for (Map<String, String> param : params) {
                String value = param.get("value");
                // A value of "[]" counts as empty, as do null and "". The first empty parameter
                // ends the call, and the message names that parameter.
                if (value == null || value.isEmpty() || "[]".equals(value)) {
                    map.put("msg", String.format("参数“%s”不能为空。", param.get("name")));
                    return map;
                }
            }
            bizIds = ResourceCheckParaUtils.getBizIds(params);
            if (bizIds.isEmpty()) {
                map.put("msg", "设置的参数找不到数据，请重新输入参数。");
                return map;
            }
        }
        Set<Long> all = new HashSet<>();
        Map<Long, Set<Long>> srcMap = new HashMap<>();
        // all and srcMap start empty and are passed to buildResultData. They are then handed to
        // execChecks as the check ids and the per-check record ids. The returned tag id ties the
        // run's logs and results together.
        Long tagId = bizIds == null ? ResourceCheckUtils.buildResultData(new Object[] {check.getPkValue()}, all, srcMap)
                : ResourceCheckUtils.buildResultData(bizIds, new HashSet<>(java.util.Collections.singleton((Long) check.getPkValue())), all, srcMap);
        // The stop supplier always answers false and progress is dropped, so every check runs to
        // the end. result becomes true even when checks find bad data or fail to run. Their
        // outcome is in the logs under logid.
        ExecUtils.execChecks(all, tagId, srcMap, () -> false, (percent, item) -> { });
        map.put("result", true);
        map.put("logid", String.valueOf(tagId));
        return map;
    }
}
