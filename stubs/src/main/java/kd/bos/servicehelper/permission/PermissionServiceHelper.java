package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Host;

/**
 * Stand-in for the platform's permission service: answers from the grants of host.properties,
 * "perm.ITEM=ORGID,ORGID" (or "*" for all orgs) for the signed-in user; an item not listed is not granted.
 */
public class PermissionServiceHelper {
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entity, permItem);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        String grant = String.valueOf(userId).equals(Host.get("user.id")) ? Host.get("perm." + permItem) : null;
        List<Long> orgs = new ArrayList<>();
        if (grant != null && !"*".equals(grant.trim())) {
            for (String s : grant.split(",")) {
                if (!s.isBlank()) {
                    orgs.add(Long.valueOf(s.trim()));
                }
            }
        }
        return new HasPermOrgResult(grant != null && "*".equals(grant.trim()), orgs);
    }
}
