/*
 * Publishes a resource check for timed running. The run settings are stored on the check, the
 * checks to run are worked out from the stored record as a list run would work them out, and a
 * platform job and schedule are made that carry those ids and a tag as parameters. The check is
 * then marked published and updated.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;

/**
 * Timed runs of a resource check (msplan_resourcecheck): publishing stores the run settings and makes
 * the schedule whose job runs the check.
 */
public class ResourceCheckJobUtils {
    /** Task that runs resource checks. */
    public static final String TASK_CLASS = "kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask";

    /** Stores the settings on the check, publishes it and makes its enabled schedule. */
    public static void saveAndRun(DynamicObject check, Map<String, Object> settings) {
        // Settings go on first because saveSchedule builds the cron expression from them.
        CalSetingUtils.setSettings(check, settings);
        // The run is prepared as the list's execution prepares it: group items added, a tag.
        Set<Long> all = new HashSet<>();
        Map<Long, Set<Long>> srcMap = new HashMap<>();
        // This loads the check back by its primary key, so the check must already be stored; its
        // stored range and group rows decide which ids are collected.
        Long tagId = ResourceCheckUtils.buildResultData(new Object[] {check.getPkValue()}, all, srcMap);
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "msplan");
        params.put("formNum", "msplan_resourcecheck");
        params.put("tagid", tagId);
        params.put("srcmap", srcMap);
        // The ids are sent as the set's text, for example "[101, 102]".
        params.put("resourcecheckids", all.toString());
        params.put("useOrg", 0L);
        // Every publish gets a fresh random job id, while the schedule is found again through the
        // check's planid.
        CalSetingUtils.saveSchedule(check, UUID.randomUUID().toString(), TASK_CLASS, params);
        check.set("ispublished", true);
        // The update comes last so that the planid saveSchedule may have just set on the check is
        // stored along with the published flag.
        SaveServiceHelper.update(check);
    }
}
