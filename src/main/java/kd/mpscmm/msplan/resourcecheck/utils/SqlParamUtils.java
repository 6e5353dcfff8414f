/*
 * Reduces an SQL script to the single line that is run.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

/**
 * SQL 脚本参数处理
 */
public class SqlParamUtils {
    /**
     * The script as it is run: line comments dropped, whitespace runs made one space, no trailing
     * semicolon.
     */
    public static String getSimpleSql(String sql) {
        // Null gives an empty string.
        if (sql == null) {
            return "";
        }
        // For example, "select 1 -- note\n;" becomes "select 1 ;" here and "select 1" after the
        // semicolon is removed.
        String simple = sql.replaceAll("--[^\\n]*", " ").replaceAll("\\s+", " ").trim();
        return simple.endsWith(";") ? simple.substring(0, simple.length() - 1).trim() : simple;
    }
}
