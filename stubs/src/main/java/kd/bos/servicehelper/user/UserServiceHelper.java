package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.Host;

/** Stand-in for the platform's user service: the user's theme comes from host.properties. */
public class UserServiceHelper {
    public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
        Map<String, Object> theme = new HashMap<>();
        theme.put("color", Host.get("theme.color"));
        return theme;
    }
}
