/*
 * Fills an entry with one row per field of the entity passed in, ticking the ones already chosen,
 * and on OK gathers the ticked rows into a list of id and text maps for the opener. The
 * single-field form refuses anything but exactly one ticked row, while the multi-field form
 * accepts any number, none included.
 */
package kd.mpscmm.msplan.datasync.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Field selector of the data sync settings: msplan_ds_sfs picks one field, msplan_ds_mfs several,
 * of the entity "__et__", with the fields of "__selections__" ticked. OK returns
 * {__actionKey__: "btnok", __actionVal__: [{id, text}]}.
 */
public class DataSyncFieldSelectPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click handles that button alone and has no key check.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entity = this.getView().getFormShowParameter().getCustomParam("__et__");
        Set<String> selections = this.getView().getFormShowParameter().getCustomParam("__selections__");
        // Without an entity there are no fields to list and the entry stays empty; a null
        // selections set ticks nothing.
        if (entity == null) {
            return;
        }
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entity).getAllFields().values()) {
            int row = this.getModel().createNewEntryRow("fieldentry");
            this.getModel().setValue("fieldkey", p.getName(), row);
            // The caption falls back to the field key when the field has no display name.
            this.getModel().setValue("fieldcaption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString(), row);
            // Ticking compares field keys, so selections must hold keys, not captions.
            this.getModel().setValue("selected", selections != null && selections.contains(p.getName()), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        List<Map<String, Object>> picked = new ArrayList<>();
        for (DynamicObject row : this.getModel().getEntryEntity("fieldentry")) {
            // Rows are read in entry order, so the result lists the fields in the order they were
            // shown.
            if (row.getBoolean("selected")) {
                Map<String, Object> field = new HashMap<>();
                field.put("id", row.getString("fieldkey"));
                field.put("text", row.getString("fieldcaption"));
                picked.add(field);
            }
        }
        // On the single-field form, both zero and two ticked rows show the tip and keep the form
        // open; nothing is returned to the opener.
        if ("msplan_ds_sfs".equals(this.getView().getEntityId()) && picked.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个字段。", "DataSyncFieldSelectPlugin_0", "mpscmm-msplan-formplugin"));
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("__actionKey__", "btnok");
        result.put("__actionVal__", picked);
        // The data is set for the parent before the form closes, so it is there when the opener
        // handles the close.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
