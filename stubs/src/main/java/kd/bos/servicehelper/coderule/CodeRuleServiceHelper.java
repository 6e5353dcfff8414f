package kd.bos.servicehelper.coderule;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's code rule service: written from the project's calls only. An entity's
 * rule is the "codeRule" prefix of its metadata file; numbers are that prefix and a counter.
 */
public class CodeRuleServiceHelper {
    /**
     * dataEntity and orgId are ignored in this stub, while the platform's code rules can build
     * numbers from the record's fields and its org.
     */
    public static String getNumber(String entity, DynamicObject dataEntity, String orgId) {
        String prefix = Meta.get(entity).json().getString("codeRule");
        if (prefix == null) {
            throw new KDBizException("no code rule for " + entity);
        }
        Store store = Store.get();
        synchronized (store) {
            try (Statement st = store.conn().createStatement()) {
                String seq = "SEQ_CODERULE_" + entity.toUpperCase();
                st.execute("CREATE SEQUENCE IF NOT EXISTS " + seq);
                try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + seq)) {
                    rs.next();
                    return String.format("%s%04d", prefix, rs.getLong(1));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
