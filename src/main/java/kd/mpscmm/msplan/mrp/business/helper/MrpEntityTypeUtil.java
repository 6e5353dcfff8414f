package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * Reads an entity type for the filter grid.
 */
public class MrpEntityTypeUtil {

    /**
     * The filter grid columns of the entity's fields: "fieldName" (an entry field as
     * "entry.field", a base data field also with its ".number" and ".name"), "caption" and "type".
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> cols = new ArrayList<>();
        addColumns(cols, type.getProperties(), "");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                addColumns(cols, entry.getProperties(), p.getName() + ".");
            }
        }
        return cols;
    }

    private static void addColumns(List<Map<String, Object>> cols, List<IDataEntityProperty> props, String prefix) {
        for (IDataEntityProperty p : props) {
            if (!(p instanceof FieldProp) || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            cols.add(column(prefix + p.getName(), p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString(), p.getClass().getSimpleName()));
            if (p instanceof BasedataProp) {
                cols.add(column(prefix + p.getName() + ".number", p.getDisplayName() + ".number", "TextProp"));
                cols.add(column(prefix + p.getName() + ".name", p.getDisplayName() + ".name", "TextProp"));
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption, String type) {
        Map<String, Object> col = new HashMap<>();
        col.put("fieldName", fieldName);
        col.put("caption", caption);
        col.put("type", type);
        return col;
    }
}
