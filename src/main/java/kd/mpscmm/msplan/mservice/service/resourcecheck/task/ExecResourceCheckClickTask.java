/*
 * Handles a stop request for running resource checks as a scheduled task. For each check id, it
 * stops the check's scheduler task if that task is still in BEGIN state. It then asks
 * ResourceCheckUtils to disable the check's job and, when that succeeds, marks the check's current
 * log D. All marked logs are saved together at the end, and any collected error text is only
 * written to the logger.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查后台任务的“停止”按钮：params 同 ExecResourceCheckTask。终止各检查的后台任务（任务在每项检查前查看
 * isStop），运行中的检查及其日志同列表的终止处理。
 */
public class ExecResourceCheckClickTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ExecResourceCheckClickTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<Object> ids = new ArrayList<>();
        // "[1, 2]" becomes "1,2" once brackets and whitespace are removed, giving ids 1 and 2.
        // "[]" becomes an empty string whose single piece is skipped, so no check is loaded.
        for (String id : String.valueOf(params.get("resourcecheckids")).replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(Long.valueOf(id));
            }
        }
        JobDispatcherProxy job = new JobDispatcherProxy();
        StringBuilder error = new StringBuilder();
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject check : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("msplan_resourcecheck"))) {
            String jobId = check.getString("jobid");
            // A check with no job id has no task to stop. Only a task of its job in BEGIN state is
            // looked up.
            DynamicObject task = StringUtils.isEmpty(jobId) ? null : BusinessDataServiceHelper.loadSingle("sch_task", "taskid",
                    new QFilter[] {new QFilter("job", "=", jobId), new QFilter("status", "=", "BEGIN")});
            if (task != null) {
                job.stopTask(task.getString("taskid"));
            }
            // error is shared across all checks, so messages from several checks pile up before
            // the single info line.
            if (ResourceCheckUtils.disableSingleJob(check, error)) {
                DynamicObject log = check.getDynamicObject("checklog");
                log.set("resourcecheckstatus", "D");
                logs.add(log);
            }
        }
        // One save writes every marked log. A check whose disable step returned false keeps its
        // log unchanged.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        if (error.length() > 0) {
            logger.info("ExecResourceCheckClickTask: " + error);
        }
    }
}
