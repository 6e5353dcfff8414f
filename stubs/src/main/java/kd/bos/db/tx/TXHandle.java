package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.stub.Store;

/** Stand-in for the platform's transaction handle: a JDBC transaction on the store's connection. */
public class TXHandle implements AutoCloseable {
    /**
     * Depth and rollback flag are static, so every thread shares one transaction, unlike the
     * platform's per-thread transactions.
     */
    private static int depth;
    private static boolean rollback;

    TXHandle() {
        synchronized (Store.get()) {
            try {
                if (depth++ == 0) {
                    rollback = false;
                    Store.get().conn().setAutoCommit(false);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (Store.get()) {
            try {
                if (--depth == 0) {
                    if (rollback) {
                        Store.get().conn().rollback();
                    } else {
                        Store.get().conn().commit();
                    }
                    Store.get().conn().setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        }
    }
}
