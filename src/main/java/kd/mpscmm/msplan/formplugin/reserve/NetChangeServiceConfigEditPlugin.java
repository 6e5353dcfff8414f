/*
 * Fills the "billoperation" drop-down with the operations of the entity picked in "billobject",
 * both when the form binds data and whenever "billobject" changes. updateBillOp reads that
 * entity's operation metadata and lists only the ones OperationTypeCache reports as entity
 * operations. On a change, the list is rebuilt first and then the old selection is cleared unless
 * the value is unchanged.
 */
package kd.mpscmm.msplan.formplugin.reserve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class NetChangeServiceConfigEditPlugin extends AbstractBillPlugIn {
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // Builds the list before binding, so a saved "billobject" already has its operations
        // listed when the form opens.
        updateBillOp();
    }

    public void propertyChanged(final PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read, so one row's old and new values decide the outcome.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        if ("billobject".equals(key)) {
            updateBillOp();
            clearBillOp(newValue, oldValue);
        }
    }

    private void clearBillOp(Object newValue, Object oldValue) {
        IDataModel model = getModel();
        // A null new value or any different entity clears the selection; an equal value keeps it,
        // since it is still valid in the rebuilt list.
        if (newValue == null || !newValue.equals(oldValue)) {
            model.setValue("billoperation", null);
        }
    }

    private void updateBillOp() {
        DynamicObject dobjectType = (DynamicObject)getModel().getValue("billobject");
        if (dobjectType != null) {
            // The primary key of the chosen entity record is the entity number that the metadata
            // lookup expects.
            String str = (String)dobjectType.getPkValue();
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(str);
            List<ComboItem> comboItems = new ArrayList(16);
            for (Map<String, Object> op : ops) {
                String opTypeId = (String)op.get("type");
                if (OperationTypeCache.isEntityOperation(opTypeId)) {
                    String opKey = (String)op.get("key");
                    Map<String, String> mapLocaleString = (Map)op.get("name");
                    String opName = opKey;
                    if (mapLocaleString != null) {
                        // A localized name "Save" with key "save" becomes the label "Save(save)";
                        // without a name map the label is just "save".
                        opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
                    }
                    ComboItem comboItem = new ComboItem(new LocaleString(opName), opKey);
                    comboItems.add(comboItem);
                }
            }
            ComboEdit comboEdit = (ComboEdit)getControl("billoperation");
            // Replaces the whole item list; when "billobject" is empty the previous items are left
            // as they were.
            comboEdit.setComboItems(comboItems);
        }
    }
}
