/*
 * Converts an entity's fields into the column maps a filter grid takes, reusing
 * BillFieldEntityHelper for the type label.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Entity type helpers of the planning application.
 */
public class MrpEntityTypeUtil {

    /**
     * The filter columns of an entity's fields, as a filter grid takes them: fieldName (entry fields
     * as "entry.field"), caption and the field's data type.
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getAllFields().values()) {
            Map<String, Object> column = new HashMap<>(4);
            Object parent = property.getParent();
            // An entry field gets its entry's name as prefix, so qty in entry billentry becomes
            // billentry.qty, while a header field keeps its plain name.
            column.put("fieldName", parent instanceof EntryType ? ((EntryType) parent).getName() + '.' + property.getName() : property.getName());
            // Caption falls back to the field name when no display name is set.
            column.put("caption", property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString());
            // The cast requires every field from getAllFields to be a DynamicProperty.
            column.put("type", BillFieldEntityHelper.getMetaDataFieldType((DynamicProperty) property));
            columns.add(column);
        }
        return columns;
    }
}
