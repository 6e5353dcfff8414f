/*
 * Reads the plan-scope switch from the application parameter record.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Plan-scope application parameter.
 */
public class PlanScopeHelper {

    /**
     * Whether the "plan scope" parameter of the application parameters (mrp_appparameter) is on.
     */
    public static boolean isEnablePlanScope() {
        // queryOne with no filter returns a single mrp_appparameter record; when none exists, the
        // switch counts as off.
        DynamicObject param = QueryServiceHelper.queryOne("mrp_appparameter", "isenableplanscope", null);
        return param != null && param.getBoolean("isenableplanscope");
    }
}
