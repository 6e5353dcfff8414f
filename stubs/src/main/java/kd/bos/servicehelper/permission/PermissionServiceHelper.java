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
    /**
     * appId and entity are ignored in this stub, while the platform checks the item within that
     * app and entity.
     */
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

    /** Whether the user is listed among the administrators ("admin.users" of host.properties). */
    public static boolean isAdminUser(long userId, kd.bos.permission.model.AdminType type) {
        String admins = Host.get("admin.users");
        return admins != null && java.util.Arrays.asList(admins.split(",")).contains(String.valueOf(userId));
    }

    /** The permission item whose orgs decide what a user may view. */
    private static final String VIEW_ITEM = "47150e89000000ac";

    /**
     * Empty in this stub, which keeps no permission cache; the platform's call clears its cached
     * permissions.
     */
    public static void clearAllCache() {
    }

    public static boolean hasViewPermission(Long userId, String appId, String entity) {
        return !getAllPermissionOrgs(userId, appId, entity, VIEW_ITEM).isEmpty();
    }

    /** The orgs of the item's grant; a grant for the entity alone ("perm.ITEM@ENTITY") comes first. */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entity, String permItemId) {
        String item = Host.get("perm." + permItemId + "@" + entity) != null ? permItemId + "@" + entity : permItemId;
        HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entity, item);
        return orgs.hasAllOrgPerm() ? java.util.Collections.singletonList(Long.valueOf(Host.get("org.id"))) : orgs.getHasPermOrgs();
    }
}
