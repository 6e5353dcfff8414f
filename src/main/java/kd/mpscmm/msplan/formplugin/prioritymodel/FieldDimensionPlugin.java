/*
 * Builds a tick list of an entity's fields and returns the ticked ones. On create, one row of
 * entryentity is added per field of entity entityId, ticked when its key appears in the comma list
 * fieldKeyValues. On OK, ticked rows are collected in row order into a key-to-caption map, which
 * goes back to the opener before the form closes.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Field picker of a priority element (msplan_fielddimension): lists the fields of the entity
 * "entityId", ticks those named in "fieldKeyValues", and hands the ticked ones back to the opener as
 * field key to field name.
 */
public class FieldDimensionPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityId = this.getView().getFormShowParameter().getCustomParam("entityId");
        String selected = this.getView().getFormShowParameter().getCustomParam("fieldKeyValues");
        // Keys are matched exactly after splitting on commas. "qty, price" ticks qty but not
        // price, because the second key is " price". A missing parameter ticks nothing.
        List<String> keys = Arrays.asList(selected == null ? new String[0] : selected.split(","));
        for (IDataEntityProperty field : MetadataServiceHelper.getDataEntityType(entityId).getAllFields().values()) {
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("fieldkey", field.getName(), row);
            getModel().setValue("fieldname", field.getDisplayName().toString(), row);
            getModel().setValue("selected", keys.contains(field.getName()), row);
        }
    }

    @Override
    public void click(EventObject e) {
        if ("btnok".equals(((Control) e.getSource()).getKey())) {
            // LinkedHashMap keeps the returned fields in the order of the rows.
            Map<String, String> fields = new LinkedHashMap<>();
            for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
                if (row.getBoolean("selected")) {
                    fields.put(row.getString("fieldkey"), row.getString("fieldname"));
                }
            }
            this.getView().returnDataToParent(fields);
            this.getView().close();
        }
    }
}
