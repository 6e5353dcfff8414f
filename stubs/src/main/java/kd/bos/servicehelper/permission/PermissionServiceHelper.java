package kd.bos.servicehelper.permission;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** Stand-in for the platform's permission service: answers from the grants in host.properties. */
public class PermissionServiceHelper {
    private static String grant(String key) {
        Properties p = new Properties();
        try (InputStream in = PermissionServiceHelper.class.getResourceAsStream("/host.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p.getProperty(key, "");
    }

    public static void clearAllCache() {
    }

    /** View permission on an entity: granted when perm.view lists the entity. */
    public static boolean hasViewPermission(Long userId, String appId, String entity) {
        return Arrays.asList(grant("perm.view").split(",")).contains(entity);
    }

    /** The orgs the user holds a permission item in for the entity: the host's org when viewing is granted. */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entity, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        if (hasViewPermission(userId, appId, entity)) {
            orgs.add(Long.valueOf(grant("org.id")));
        }
        return orgs;
    }
}
