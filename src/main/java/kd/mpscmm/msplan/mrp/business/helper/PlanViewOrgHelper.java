/*
 * Works out which organizations take part in the planning view and narrows list filters to them.
 * getOrgIdsByPlanView queries bos_org for orgs flagged planview. setPlanViewOrgFilter keeps those
 * on which the current user holds the view permission item, offers them as combo items, and
 * preselects the session's org when it is among them.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 计划视图组织助手: orgs of the planning view.
 */
public class PlanViewOrgHelper {
    /**
     * Permission item id passed to getAllPermOrgs on every lookup.
     */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /**
     * Ids of the orgs that belong to the planning view.
     */
    public static Set<Long> getOrgIdsByPlanView() {
        // LinkedHashSet keeps query order and drops repeated ids.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("planview", "=", true)})) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /**
     * Limits an org filter column of a list to the planning-view orgs on which the user may view the
     * entity, with the current org as default when it is one of them.
     */
    public static void setPlanViewOrgFilter(CommonFilterColumn column, String entityNumber, String appNumber) {
        RequestContext context = RequestContext.get();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(context.getCurrUserId(), appNumber, entityNumber, VIEW_PERM_ITEM);
        Set<Long> planViewOrgs = getOrgIdsByPlanView();
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", planViewOrgs)})) {
            // A user with all-org permission sees every planning-view org; otherwise only orgs in
            // the permitted set are kept.
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(org.getLong("id"))) {
                items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
            }
        }
        column.setComboItems(items);
        // Combo values are org ids as text, so the current org id is turned into text before
        // comparing. When that org is not offered, the column's default is left as it was.
        String currentOrg = String.valueOf(context.getOrgId());
        if (items.stream().anyMatch(item -> currentOrg.equals(item.getValue()))) {
            column.setDefaultValue(currentOrg);
        }
    }
}
