/*
 * Queries operator groups to find which users act as planners for an organisation.
 */
package kd.mpscmm.msplan.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Planners by operator group.
 */
public class PlanOperatorGroupHelper {

    /**
     * The user ids of the operators in the enabled operator groups of the org.
     */
    public static Set<Long> getOperatorUserByGroup(long orgMasterId) {
        // Only groups that were created under this org master id and are enabled, with enable
        // stored as the text 1, are read.
        QFilter filter = new QFilter("createorg", "=", orgMasterId).and("enable", "=", "1");
        Set<Long> users = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_operatorgroup", "entryentity.operator.id", filter.toArray())) {
            // A row whose entry has no operator comes back as 0 and is dropped; the set keeps a
            // user who is listed in several groups only once.
            if (row.getLong("entryentity.operator.id") != 0) {
                users.add(row.getLong("entryentity.operator.id"));
            }
        }
        return users;
    }
}
