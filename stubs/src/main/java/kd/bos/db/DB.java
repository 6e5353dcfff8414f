package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.dataentity.SqlParameter;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's raw SQL access: every route runs on the stand-in's one H2 store
 * through JDBC, so given SQL sees the same rows as the data services.
 */
public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        return execute(route, sql, values);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store store = Store.get();
        synchronized (store) {
            try (PreparedStatement ps = store.conn().prepareStatement(dialect(sql))) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, Store.toDb(params[i]));
                }
                ps.execute();
                return true;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** New ids from the store's sequence. */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }

    /** Rewrites the platform dialect's forms that H2 does not take. */
    static String dialect(String sql) {
        return sql.replaceAll("(?i)^\\s*delete\\s+(?!from\\b)", "DELETE FROM ");
    }

    /** Runs a query with its parameters on the store; the handler reads the result set. */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Store store = Store.get();
        synchronized (store) {
            try (PreparedStatement ps = store.conn().prepareStatement(dialect(sql))) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, Store.toDb(params[i].getValue()));
                }
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
