package kd.bos.servicehelper.permission;

import java.util.Arrays;

import kd.bos.permission.model.AdminType;
import kd.bos.stub.Host;

/**
 * Stand-in for the platform's permission service: answers from the grants in host.properties
 * ("perm.FORMID" lists the permission items of the signed-in user, "admin.users" the administrators).
 */
public class PermissionServiceHelper {
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permItemId) {
        return String.valueOf(userId).equals(Host.get("user.id")) && listed("perm." + formId, permItemId) ? 1 : 0;
    }

    public static boolean isAdminUser(long userId, AdminType type) {
        return listed("admin.users", String.valueOf(userId));
    }

    private static boolean listed(String key, String value) {
        String list = Host.get(key);
        return list != null && Arrays.asList(list.split(",")).contains(value);
    }
}
