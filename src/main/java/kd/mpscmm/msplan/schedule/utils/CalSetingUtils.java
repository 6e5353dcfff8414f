package kd.mpscmm.msplan.schedule.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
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
        if (StringUtils.isEmpty(planId)) {
            return;
        }
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(planId, SCH_SCHEDULE);
        if (schedule != null) {
            schedule.set("status", "0");
            SaveServiceHelper.update(schedule);
        }
    }
}
