/*
 * Runs a batch of resource checks as a background scheduled task and reports the outcome to the
 * job form. It reads the check ids, the per-check record ids and the run's tag from the
 * parameters, and makes sure the tag is fresh. It then passes its own stop flag and progress
 * feedback to ExecUtils.execChecks. The two counts that come back pick the notice that is shown.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查后台任务：params appId, formNum, pageId, tagid, srcmap, resourcecheckids ("[1, 2]"), useOrg.
 */
public class ExecResourceCheckTask extends AbstractTask {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> data = new HashMap<>();
        // "[1, 2]" becomes "1,2". "[]" becomes empty and yields no checks, so the run reports a
        // pass.
        String ids = String.valueOf(params.get("resourcecheckids")).replaceAll("[\\[\\]\\s]", "");
        // srcmap may be absent. execChecks then gives every check a null id set, so each check
        // reads all of its records.
        Map<Long, Set<Long>> srcMap = (Map<Long, Set<Long>>) params.get("srcmap");
        Long tagId = (Long) params.get("tagid");
        // A published check's job keeps the parameters it was published with: a tag that an earlier
        // run has used gets a new one, so each run has its own log and result.
        if (QueryServiceHelper.exists("msplan_resourcechecklog", new QFilter("tagid", "=", tagId).toArray())) {
            tagId = ResourceCheckUtils.newTagId();
        }
        // the job form shows the check that runs; a stop there ends it and the checks after it
        List<Long> checkIds = new ArrayList<>();
        for (String id : ids.isEmpty() ? new String[0] : ids.split(",")) {
            checkIds.add(Long.valueOf(id));
        }
        // isStop is read before each check and again once that check's log is saved.
        // feedbackProgress gets the percent of checks already done and the check's number.
        int[] counts = ExecUtils.execChecks(checkIds, tagId, srcMap, this::isStop, this::feedbackProgress);
        int failures = counts[0];
        int errors = counts[1];
        // Any check that failed to run turns the notice into an error, even when other checks
        // found bad data. Otherwise failures counts bad records: 0 gives the pass notice, and 4
        // gives the notice naming 4 records.
        if (errors > 0) {
            data.put("msg", String.format("资源检查执行失败%d项，请查看检查日志。", errors));
            data.put("msgType", "errorNotice");
        } else {
            data.put("msg", failures == 0 ? "资源检查执行完成，检查通过。" : String.format("资源检查执行完成，异常数据%d条。", failures));
            data.put("msgType", "successNotice");
            data.put("showTime", 3000);
        }
        feedbackCustomdata(data);
    }
}
