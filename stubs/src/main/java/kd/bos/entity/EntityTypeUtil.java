package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's entity-type helper: filter columns, one per field of the entity. */
public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean withEntry) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (Map.Entry<String, IDataEntityProperty> f : type.getAllFields().entrySet()) {
            Map<String, Object> col = new HashMap<>();
            col.put("fieldName", f.getKey());
            col.put("caption", f.getValue().getDisplayName().toString());
            cols.add(col);
        }
        return cols;
    }

    public static List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        return new EntityTypeUtil().getFilterColumns(type, false);
    }
}
