package kd.bos.servicehelper.user;

/** Stand-in for the platform's user settings service: the stand-in stores no user settings, so none is to clear. */
public class UserConfigServiceHelper {
    public static void clearSetting(long userId, String key) {
    }
}
