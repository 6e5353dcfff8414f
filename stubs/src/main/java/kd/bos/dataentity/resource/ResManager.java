package kd.bos.dataentity.resource;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ResManager {
    /** Returns the given text; arguments fill its {0}, {1} ... places. */
    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String s = text;
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }
}
