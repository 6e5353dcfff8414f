/*
 * Converts loosely typed values into a Boolean under a narrow rule.
 */
package kd.mpscmm.common.util;

/**
 * Value conversions.
 */
public class ConvertUtils {

    /**
     * True for Boolean true and for the texts "true" (any case) and "1"; false for anything else,
     * null included.
     */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // The text is trimmed first, so " TRUE " is true and an Integer 1 is true through its
        // text; "yes", "0" and an Integer 2 are false.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }
}
