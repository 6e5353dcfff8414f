/*
 * Prepares and runs schedule plans. setInitParameter sets up the parameter dialog for one value
 * from its type's fields. initSchedulePlanEntityModel reads each plan row and its rule into run
 * models, and clearLogAndStatus resets log fields before a new run. createScheduleJob dispatches
 * the plan at once, while saveAndRun publishes it on a schedule through CalSetingUtils. Both paths
 * run SchedulePlanExecuteTask with the plan's number under the plan's stored jobid.
 */
package kd.mpscmm.msplan.schedule.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.formplugin.schedule.SchedulePlanExecuteTask;
import kd.mpscmm.msplan.schedule.enums.ParamTypeEnum;
import kd.mpscmm.msplan.schedule.model.ExecuteRuleModel;
import kd.mpscmm.msplan.schedule.model.SchedulePlanEntityModel;

/**
 * Helpers of the schedule plan (msplan_scheduleplan): its parameter dialog, its rows as run models,
 * its log fields, and the platform job and schedule that run it.
 */
public class ScheduleUtils {
    /** Form of the parameter value dialog. */
    public static final String PARAM_FORM = "msplan_scheduleparam";
    private static final String PLAN = "msplan_scheduleplan";
    private static final String RULE = "msplan_executerule";
    /**
     * Row fields that hold the last run's log; clearLogAndStatus empties all of them.
     */
    private static final String[] LOG_FIELDS = {"lognumber", "logid", "logstatustxt", "flogstatus", "tstarttime", "tendtime", "texp"};

    /** Sets the parameter dialog's form and what it shows for a value of this type. */
    public static void setInitParameter(FormShowParameter fsp, String ptype, String value, DynamicObject pentity,
            boolean isSetRunParam) {
        // An unknown ptype is treated as a string when choosing the fields to show, but the raw
        // code is still passed as type.
        ParamTypeEnum type = ParamTypeEnum.of(ptype);
        fsp.setFormId(PARAM_FORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog receives the names of the fields to show as JSON, for example ["booleantype"]
        // for a Boolean.
        fsp.setCustomParam("visible", SerializationUtils.toJsonString(type.getFields()));
        // The dialog's Boolean field is a combo of "1"/"0", the stored value "true"/"false".
        if (type == ParamTypeEnum.BOOLEAN && StringUtils.isNotBlank(value)) {
            // Any text other than "true" (case ignored) becomes "0".
            value = Boolean.parseBoolean(value) ? "1" : "0";
        }
        fsp.setCustomParam("value", value);
        fsp.setCustomParam("type", ptype);
        fsp.setCustomParam("isSetRunParam", String.valueOf(isSetRunParam));
        // The base-data type can be changed only when setting run parameters and the entity is
        // known.
        fsp.setCustomParam("basedatatypeEnable", isSetRunParam && pentity != null);
        if (type == ParamTypeEnum.BASEDATA && pentity != null) {
            String entity = pentity.getString("number");
            // The id of the entity's form metadata identifies the type, and it is null when no
            // metadata is found.
            DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "id",
                    new QFilter[] {new QFilter("number", "=", entity)});
            Map<String, Object> typeInfo = new HashMap<>();
            typeInfo.put("number", "bos_formmeta");
            typeInfo.put("id", formMeta == null ? null : formMeta.get("id"));
            Map<String, Object> valueInfo = new HashMap<>();
            valueInfo.put("number", entity);
            // A non-blank value must be a numeric record id, or Long.valueOf throws. A blank value
            // leaves the id null.
            valueInfo.put("id", StringUtils.isBlank(value) ? null : Long.valueOf(value));
            Map<String, Object> info = new HashMap<>();
            info.put("basedatatype", typeInfo);
            info.put("basedatavalue", valueInfo);
            fsp.setCustomParam("basedatainfo", SerializationUtils.toJsonString(info));
        }
        if (type == ParamTypeEnum.BASEDATA) {
            // BASEDATA always gets paramvalue, with or without an entity; MULBASEDATA never does.
            fsp.setCustomParam("paramtype", "paramvalue");
        }
    }

    /** Runs the plan now: its job (made on first use) is dispatched with the plan's number. */
    public static void createScheduleJob(Object planPk, IFormView view) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planPk, PLAN);
        // The job id is created once and saved immediately, so every later run of the plan is
        // dispatched under the same id.
        if (StringUtils.isEmpty(plan.getString("jobid"))) {
            plan.set("jobid", UUID.randomUUID().toString());
            SaveServiceHelper.update(plan);
        }
        JobInfo job = new JobInfo();
        // A realtime job runs when it is dispatched, not on a schedule, and the task finds the
        // plan by its number.
        job.setJobType(JobType.REALTIME);
        job.setId(plan.getString("jobid"));
        job.setName("msplan-scheduleplan-" + plan.getString("number"));
        job.setAppId("msplan");
        job.setTaskClassname(SchedulePlanExecuteTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("number", plan.getString("number"));
        job.setParams(params);
        new JobDispatcherProxy().dispatch(job);
    }

    /** The plan's rows that name a rule, with their rule's service, log and parameter values. */
    public static List<SchedulePlanEntityModel> initSchedulePlanEntityModel(DynamicObjectCollection rows) {
        List<SchedulePlanEntityModel> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject ruleRef = row.getDynamicObject("executetrule");
            // Rows without a rule are left out, so positions in the result need not match row
            // positions.
            if (ruleRef == null) {
                continue;
            }
            // The full rule is loaded once for each row.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleRef.getPkValue(), RULE);
            SchedulePlanEntityModel model = new SchedulePlanEntityModel();
            model.setId(row.getLong("id"));
            model.setLogid(row.getLong("logid"));
            model.setRunseq(row.getInt("runseq"));
            model.setIsignoreerror(row.getBoolean("isignoreerror"));
            // The run model uses the fresolver service and receives the parameters.
            ExecuteRuleModel execute = ruleModel(rule, rule.getDynamicObject("fresolver"));
            List<Map<String, Object>> parameters = new ArrayList<>();
            List<DynamicObject> subRows = new ArrayList<>(row.getDynamicObjectCollection("subentryentity"));
            // Parameters are sorted by pseq on a copy, which leaves the row's collection
            // unchanged.
            subRows.sort(Comparator.comparingInt(r -> r.getInt("pseq")));
            for (DynamicObject sub : subRows) {
                Map<String, Object> parameter = new HashMap<>();
                parameter.put("pruletype", sub.getString("pruletype"));
                // Multi-select base-data values (I) are read from pvalue_large_tag, and all other
                // values from pvalue.
                parameter.put("pvalue", ParamTypeEnum.MULBASEDATA.getParamType().equals(sub.getString("pruletype"))
                        ? sub.getString("pvalue_large_tag") : sub.getString("pvalue"));
                parameters.add(parameter);
            }
            execute.setParameters(parameters);
            model.setExecuteRuleModel(execute);
            model.setFresolverstatusModel(ruleModel(rule, rule.getDynamicObject("fresolverstatus")));
            list.add(model);
        }
        return list;
    }

    private static ExecuteRuleModel ruleModel(DynamicObject rule, DynamicObject service) {
        ExecuteRuleModel model = new ExecuteRuleModel();
        // A missing service leaves the id and calling fields null, but the rule's statuses are
        // still copied.
        if (service != null) {
            model.setId(service.getLong("id"));
            model.setCloud(service.getString("cloud"));
            model.setSrc(service.getString("src"));
            model.setAlgotype(service.getString("algotype"));
            model.setAppid(service.getString("appid"));
            model.setTriggerevent(service.getString("triggerevent"));
            model.setMethod(service.getString("method"));
        }
        model.setStartstatus(rule.getString("startstatus"));
        model.setPlanentity(rule.getString("planentity"));
        model.setLogentity(rule.getString("logentity"));
        model.setErrorstatus(rule.getString("errorstatus"));
        model.setFinishstatus(rule.getString("finishstatus"));
        model.setLogstatus(rule.getString("logstatus"));
        return model;
    }

    /** Clears the log fields of the plan's rows. */
    public static void clearLogAndStatus(DynamicObject plan) {
        // The plan's run status is kept.
        clearLogAndStatus(plan, false);
    }

    /** Clears the log fields of the plan's rows, and the plan's run status too when asked. */
    public static void clearLogAndStatus(DynamicObject plan, boolean clearRunStatus) {
        for (DynamicObject row : plan.getDynamicObjectCollection("treeentryentity")) {
            for (String field : LOG_FIELDS) {
                // Fields are changed only in memory, so the caller must save the plan.
                row.set(field, null);
            }
        }
        if (clearRunStatus) {
            // Run status and exp become empty strings, not null.
            plan.set("runstatus", "");
            plan.set("exp", "");
        }
    }

    /** Stores the run settings on the plan, publishes it and makes its job and enabled schedule. */
    public static void saveAndRun(DynamicObject plan, Map<String, Object> settings) {
        CalSetingUtils.setSettings(plan, settings);
        // The plan keeps any jobid it already has, the same id createScheduleJob dispatches under,
        // whereas a resource check gets a new job id on every publish.
        if (StringUtils.isEmpty(plan.getString("jobid"))) {
            plan.set("jobid", UUID.randomUUID().toString());
        }
        Map<String, Object> params = new HashMap<>();
        params.put("number", plan.getString("number"));
        CalSetingUtils.saveSchedule(plan, plan.getString("jobid"), SchedulePlanExecuteTask.class.getName(), params);
        plan.set("ispublished", true);
        // The plan is saved last so that the jobid and the planid set by saveSchedule are stored
        // with the published flag.
        SaveServiceHelper.update(plan);
    }
}
