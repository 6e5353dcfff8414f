package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

/**
 * Stand-in for the platform's org service: org relations are the bos_org_relation records (from
 * org, to org, and the view types of each side).
 */
public class OrgUnitServiceHelper {
    /** {"data": [{"orgId": Long}, ...]}: the orgs related to param's org in the direction asked. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean toOrg = !"fromorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(toOrg ? "fromorg" : "toorg", "=", param.getOrgId())
                .and("fromviewtype", "=", param.getFromViewType()).and("toviewtype", "=", param.getToViewType());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject r : Query.load("bos_org_relation", filter.toArray())) {
            Map<String, Object> row = new HashMap<>();
            row.put("orgId", r.getLong(toOrg ? "toorg.id" : "fromorg.id"));
            data.add(row);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
