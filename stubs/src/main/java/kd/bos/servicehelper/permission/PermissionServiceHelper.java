package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Host;

/**
 * Stand-in for the platform's permission service: it answers from the grants of host.properties,
 * "perm.&lt;entity&gt;.&lt;permission item&gt;=&lt;org ids&gt;" (or "*" for every org), given to the
 * signed-in user only.
 */
public class PermissionServiceHelper {
    private static String grant(long userId, String entity, String permItem) {
        String orgs = Host.get("perm." + entity + "." + permItem);
        return orgs == null || userId != Long.parseLong(Host.get("user.id")) ? "" : orgs.trim();
    }

    /** 1 when the user has the permission item on the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        String orgs = grant(userId, entity, permItem);
        return "*".equals(orgs) || ("," + orgs.replace(" ", "") + ",").contains("," + orgId + ",") ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        String orgs = grant(userId, entity, permItem);
        List<Long> ids = new ArrayList<>();
        if (!"*".equals(orgs)) {
            for (String s : orgs.split(",")) {
                if (!s.isBlank()) {
                    ids.add(Long.valueOf(s.trim()));
                }
            }
        }
        return new HasPermOrgResult("*".equals(orgs), ids);
    }
}
