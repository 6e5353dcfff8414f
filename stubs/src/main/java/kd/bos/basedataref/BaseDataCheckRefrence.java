package kd.bos.basedataref;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's base-data reference check: looks through every stored entity of the
 * metadata (header and entries) for a base-data column that points at the entity and holds the id.
 * The first reference found is the one reported for that id.
 */
public class BaseDataCheckRefrence {
    public void setDraftValidReference(boolean draftValid) {
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (String id : Meta.all()) {
            if (!Meta.get(id).isStored()) {
                continue;
            }
            MainEntityType main = Meta.get(id).getType();
            check(main, main, type.getName(), ids, result);
            for (EntryType et : main.getAllEntities().values()) {
                check(main, et, type.getName(), ids, result);
            }
        }
        return result;
    }

    private static void check(MainEntityType main, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t, String target, Object[] ids,
            Map<Object, BaseDataCheckRefrenceResult> result) {
        if (t.getAlias() == null) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof BasedataProp && target.equals(((BasedataProp) p).getBaseEntityId()) && p.getAlias() != null) {
                for (Object pk : ids) {
                    if (!result.containsKey(pk) && exists(t.getAlias(), p.getAlias(), pk)) {
                        result.put(pk, new BaseDataCheckRefrenceResult(new BaseDataRefenceKey(main.getName(), t.getAlias(), p.getAlias())));
                    }
                }
            }
        }
    }

    private static boolean exists(String table, String column, Object pk) {
        Store store = Store.get();
        synchronized (store) {
            try (PreparedStatement ps = store.conn().prepareStatement("SELECT 1 FROM " + table + " WHERE " + column + " = ?")) {
                ps.setObject(1, Store.toDb(pk));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
