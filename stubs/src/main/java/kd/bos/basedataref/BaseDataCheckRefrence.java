package kd.bos.basedataref;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's base-data reference check: written from the project's calls only. A
 * record is referenced when a stored column of a base-data field of any entity (header or entry)
 * that points at its entity holds its pk.
 */
public class BaseDataCheckRefrence {
    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** The referenced pks, each with the first reference found. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (String id : Meta.all()) {
            if (!Meta.get(id).isStored()) {
                continue;
            }
            MainEntityType refType = Meta.get(id).getType();
            for (IDataEntityProperty p : refType.getAllFields().values()) {
                if (p instanceof BasedataProp && type.getName().equals(((BasedataProp) p).getBaseEntityId()) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(p.getAlias())) {
                    String table = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getParent().getAlias();
                    for (Object pk : pks) {
                        if (!result.containsKey(pk) && referenced(table, p.getAlias(), pk)) {
                            result.put(pk, new BaseDataCheckRefrenceResult(new BaseDataCheckRefrenceResult.RefenceKey(id, table, p.getAlias())));
                        }
                    }
                }
            }
        }
        return result;
    }

    private static boolean referenced(String table, String column, Object pk) {
        Store store = Store.get();
        synchronized (store) {
            try (PreparedStatement ps = store.conn().prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE " + column + " = ?")) {
                ps.setObject(1, Store.toDb(pk));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getLong(1) > 0;
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
