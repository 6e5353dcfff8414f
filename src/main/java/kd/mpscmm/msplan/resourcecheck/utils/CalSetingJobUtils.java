/*
 * Withdraws a published resource check from timed running by passing it to the shared helper,
 * which disables the schedule named by the check's planid.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;

/**
 * Run settings of a published resource check (msplan_resourcecheck) and the schedule that runs it.
 */
public class CalSetingJobUtils {
    /** Disables the schedule of the published check. */
    public static void unrelease(DynamicObject check) {
        CalSetingUtils.unrelease(check);
    }
}
