package kd.mpscmm.msplan.mrp.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Orgs seen through the planning view: the orgs that plan (demand priorities, plan orders).
 */
public class PlanViewOrgHelper {
    /** Ids of the orgs that have the planning view. */
    public static Set<Long> getOrgIdsByPlanView() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("planview", "=", Boolean.TRUE)})) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
