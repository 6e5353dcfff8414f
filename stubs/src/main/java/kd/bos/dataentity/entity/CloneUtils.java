package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** Stand-in for the platform's clone helper: a deep copy of a record and its entry rows, keys cleared on request. */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            IDataEntityProperty p = source.getDynamicObjectType().getProperty(e.getKey());
            if (onlyDbProperty && p != null && kd.bos.dataentity.utils.StringUtils.isEmpty(p.getAlias()) && !(p instanceof EntryProp)) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection to = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    to.add((DynamicObject) clone(row));
                }
                v = to;
            }
            copy.values().put(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            copy.values().remove("id");
            copy.values().remove("pkid");
        }
        return copy;
    }
}
