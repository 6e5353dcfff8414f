/*
 * Turns the run settings of a plan or check into a platform schedule. setSettings copies the
 * settings form's values onto the object, cronExpression builds a cron string from them, and
 * saveSchedule writes the job and the enabled schedule whose id is kept in the object's planid.
 * unrelease disables that schedule again. The object itself is never saved here, so callers save
 * it afterwards.
 */
package kd.mpscmm.msplan.schedule.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Helpers of the run settings (msplan_calsetting) of a published plan or check.
 */
public class CalSetingUtils {
    /** Schedule entity of the platform. */
    public static final String SCH_SCHEDULE = "sch_schedule";

    /** Negative, zero or positive as the first date is before, at or after the second. */
    public static int compare(Date first, Date second) {
        return first.compareTo(second);
    }

    /** Disables the schedule (planid) that runs the published object. */
    public static void unrelease(DynamicObject obj) {
        String planId = obj.getString("planid");
        // An object that was never published has no planid, so nothing is done. A planid whose
        // schedule no longer exists is ignored too.
        if (StringUtils.isEmpty(planId)) {
            return;
        }
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(planId, SCH_SCHEDULE);
        if (schedule != null) {
            // Status 0 disables the schedule but keeps it and the planid, so a later saveSchedule
            // finds it and sets status 1 again.
            schedule.set("status", "0");
            SaveServiceHelper.update(schedule);
        }
    }

    /** The records of the rows selected in the list. */
    public static DynamicObject[] selectedData(IFormView view) {
        // The list control must be named billlistap.
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        // An empty selection gives an empty id array.
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getPrimaryKeyValue();
        }
        // Records are loaded with the list's own entity type.
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(list.getEntityId()));
    }

    /** The schedule's cron expression: the booked time of day (predtime, seconds) on the chosen days. */
    public static String cronExpression(DynamicObject obj) {
        // Only running type 1 uses the booked time. Any other type, or a negative time, gives 0,
        // which is midnight.
        int time = "1".equals(obj.getString("runningtype")) ? Math.max(obj.getInt("predtime"), 0) : 0;
        // Seconds, minutes and hours, in that order: predtime 3725 gives "5 2 1", which is
        // 01:02:05.
        String at = time % 60 + " " + time / 60 % 60 + " " + time / 3600;
        if (!obj.getBoolean("repeat")) {
            // Without repeat, the job runs every day at that time, for example "5 2 1 * * ?".
            return at + " * * ?";
        }
        switch (obj.getString("repeattype")) {
            case "0":
                // Type 0 is weekly, so daysofweek "1,3" gives "5 2 1 ? * 1,3". Type 1 is monthly
                // on daysofmon. Any other type uses the stored cronplan as it is.
                return at + " ? * " + obj.getString("daysofweek");
            case "1":
                return at + " " + obj.getString("daysofmon") + " * ?";
            default:
                return obj.getString("cronplan");
        }
    }

    /** Stores the run settings of the settings form on the object; day lists become "1,3". */
    @SuppressWarnings("unchecked")
    public static void setSettings(DynamicObject obj, java.util.Map<String, Object> settings) {
        // The listed keys are copied as they are, and a missing key sets its field to null.
        for (String key : new String[] {"runningtype", "losedate", "repeattype", "predtime", "repeat", "cronplan"}) {
            obj.set(key, settings.get(key));
        }
        // Day lists must be collections of strings: ["1","3"] becomes "1,3".
        obj.set("daysofweek", String.join(",", (java.util.Collection<String>) settings.get("daysofweek")));
        obj.set("daysofmon", String.join(",", (java.util.Collection<String>) settings.get("daysofmon")));
    }

    /**
     * Makes (or updates) the enabled schedule of the published object, stored as its planid, with its
     * job that runs the task class with these parameters.
     */
    public static void saveSchedule(DynamicObject obj, String jobId, String taskClassName, java.util.Map<String, Object> params) {
        // A planid is created on first publish and set on the object only, so the caller must save
        // the object to keep it.
        if (StringUtils.isEmpty(obj.getString("planid"))) {
            obj.set("planid", java.util.UUID.randomUUID().toString());
        }
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, "sch_job");
        // An existing job is reused by its id; otherwise a new one is created with that id.
        if (job == null) {
            job = BusinessDataServiceHelper.newDynamicObject("sch_job");
            job.setPkValue(jobId);
        }
        // The name combines the entity name and the object's number, for example
        // msplan_resourcecheck-RC001.
        job.set("name", obj.getDataEntityType().getName() + "-" + obj.getString("number"));
        job.set("taskclassname", taskClassName);
        job.set("params", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(params));
        // The schedule is found again by the planid, so republishing updates it instead of
        // creating another.
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(obj.getString("planid"), SCH_SCHEDULE);
        if (schedule == null) {
            schedule = BusinessDataServiceHelper.newDynamicObject(SCH_SCHEDULE);
            schedule.setPkValue(obj.getString("planid"));
        }
        schedule.set("number", obj.getString("number"));
        schedule.set("job", job);
        // The expression is built from the settings already on the object, so setSettings must
        // have run first.
        schedule.set("cronexpression", cronExpression(obj));
        schedule.set("endtime", obj.get("losedate"));
        schedule.set("status", "1");
        // The job and the schedule are saved together in one call.
        SaveServiceHelper.save(new DynamicObject[] {job, schedule});
    }
}
