package kd.bos.botp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stub.Store;

/** Stand-in for the platform's conversion data service: table definitions read from T_BOTP_TableDefine. */
public class ConvertDataService {
    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return load("FEntityNumber = ? AND FEntityKey = ?", entityNumber, entityKey);
    }

    public TableDefine loadTableDefine(Long tableId) {
        return load("FTableId = ?", tableId);
    }

    private TableDefine load(String where, Object... params) {
        Store store = Store.get();
        synchronized (store) {
            try (PreparedStatement ps = store.conn().prepareStatement("SELECT FTableId, FEntityNumber, FEntityKey FROM T_BOTP_TableDefine WHERE " + where)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new TableDefine(rs.getLong(1), rs.getString(2), rs.getString(3)) : null;
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
