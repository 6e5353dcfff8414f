package kd.bos.dataentity.utils;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    public static String join(java.util.Collection<?> items, String sep) {
        return join(items.toArray(), sep);
    }
}
