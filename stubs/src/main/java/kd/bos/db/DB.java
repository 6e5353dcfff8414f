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

    /** Rewrites the platform dialect's forms that H2 does not take. */
    static String dialect(String sql) {
        return sql.replaceAll("(?i)^\\s*delete\\s+(?!from\\b)", "DELETE FROM ");
    }

    /** New ids from the store's sequence. */
    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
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

    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** The rows the query reads; field names come back lower-case, as the SQL wrote them. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Store store = Store.get();
        synchronized (store) {
            try (PreparedStatement ps = store.conn().prepareStatement(dialect(sql))) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, Store.toDb(params[i]));
                }
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    java.sql.ResultSetMetaData md = rs.getMetaData();
                    String[] names = new String[md.getColumnCount()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = md.getColumnLabel(i + 1).toLowerCase();
                    }
                    java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
                    while (rs.next()) {
                        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
                        for (int i = 0; i < names.length; i++) {
                            row.put(names[i], rs.getObject(i + 1));
                        }
                        rows.add(row);
                    }
                    return new kd.bos.algo.DataSet(names, rows);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, java.util.List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            execute(route, sql, paramsList.get(i));
            // Each count is always 1 here, however many rows the statement changed, unlike JDBC's
            // executeBatch, which reports each run's update count.
            counts[i] = 1;
        }
        return counts;
    }

    public static long genGlobalLongId() {
        return Store.get().newId();
    }
}
