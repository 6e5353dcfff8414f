/*
 * Drives a batch field-edit dialog whose caller supplies the target entity number and a map of
 * record ids to bill numbers as custom parameters. Picking a field definition in batchopera hides
 * and clears the previously shown value editor, then reveals, captions and (for combos) fills the
 * editor named by the definition's mapping. Its key is kept in the page cache for the next switch.
 * The batchupdate operation opens a modal msplan_batchupd form, extended with a progress plugin
 * chosen at initialize, carrying the ids, field id and new value. When that form closes with data,
 * this dialog returns "success" to its parent and closes.
 */
package kd.mpscmm.msplan.formplugin.batchupd;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * @Description 批量修改基础插件
 */

public class BatchUpdateBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(BatchUpdateBasePlugin.class);
    private static final String BATCHUPDFIELD = "batchupdfield";
    private static final String MSPLAN_BATCHUPD = "msplan_batchupd";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String BATCHOPERA = "batchopera";
    private static final String NEWVALUE = "newvalue";
    /**
     * Resolved once per view from the entity number and attached to the msplan_batchupd form, so
     * the progress behaviour depends on which entity is being edited.
     */
    private String progressPluginClass;

    @Override
    public void initialize() {
        // initialize runs before any operation, so the class is ready when batchUpdFieldData adds
        // it to the show parameter.
        String pluginType = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        this.progressPluginClass = BatchUpdateFactory.getProgressPlugin(pluginType);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers share one beforeF7Select handler, which tells them apart by property name.
        BasedataEdit handlersEdit = this.getControl(BATCHOPERA);
        handlersEdit.addBeforeF7SelectListener(this);
        BasedataEdit updatevaluetracknumber = this.getControl("updatevaluetracknumber");
        updatevaluetracknumber.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Every value editor and the prompt start hidden; propertyChanged reveals exactly one,
        // chosen by the selected field definition.
        this.getView().setVisible(Boolean.FALSE, new String[]{"updatevaluecombo", "updatevaluemulcombo", "updatevaluecheckbox", "measureunit", "updatevalueqty", "updatevaluetext", "updatevaluetracknumber", "updatevaluelongdate", "updatevaluedecimal", "updatevaluedate", "prompt"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IDataEntityProperty property = e.getProperty();
        if (StringUtils.equals(property.toString(), BATCHOPERA)) {
            // Hiding and nulling the editor revealed last time stops a value typed for an earlier
            // field from lingering or being read by afterDoOperation; on the first selection there
            // is no cache entry.
            String previousField = (String) this.getPageCache().get("currentField");
            if (previousField != null) {
                this.getView().setVisible(Boolean.FALSE, new String[]{previousField});
                this.getModel().setValue(previousField, null);
            }
            DynamicObject batchopera = (DynamicObject) model.getValue(BATCHOPERA);
            // When the picker is cleared the old editor is already hidden; the cache entry stays,
            // and hiding it again on the next selection does no harm.
            if (batchopera == null) {
                return;
            }
            String field = batchopera.getString("field");
            // The tip is attached only for orderqty and reset with null for every other field, so
            // the warning does not linger after switching fields.
            if ("orderqty".equals(field)) {
                QtyEdit control = (QtyEdit) this.getControl("updatevalueqty");
                Tips tips = new Tips();
                tips.setContent(ResManager.getLocaleString("计划订单“锁定订单物料”开启时，修改订单数量，订单物料分录组件标准用量不会同步修改。", "BatchUpdateBasePlugin_1", "mpscmm-msplan-formplugin"));
                tips.setType("text");
                control.addTips(tips);
            } else {
                QtyEdit control = (QtyEdit) this.getControl("updatevalueqty");
                control.addTips(null);
            }
            // mapping is the key of this form's editor control, while field is the property name
            // on the target entity, which is where combo choices are read from.
            String mapping = batchopera.getString("mapping");
            String name = batchopera.getLocaleString("name").getLocaleValue();
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);
            this.getView().setVisible(Boolean.TRUE, new String[]{mapping});
            Control control = this.getControl(mapping);
            // MulComboEdit must be tested before ComboEdit because it is passed to setComboValue
            // as a ComboEdit, so it is a subtype; FieldEdit comes last as the general case that
            // only gets a caption.
            if (control instanceof DecimalEdit) {
                DecimalEdit edit = (DecimalEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof TextEdit) {
                TextEdit edit = (TextEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof DateTimeEdit) {
                DateTimeEdit edit = (DateTimeEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof DateEdit) {
                DateEdit edit = (DateEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof MulComboEdit) {
                MulComboEdit edit = (MulComboEdit) control;
                edit.setCaption(new LocaleString(name));
                // The target property must be a ComboProp whenever the mapped editor is a combo,
                // since the cast is unchecked.
                ComboProp comboProp = (ComboProp) dataEntityType.getProperty(field);
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                this.setComboValue(edit, comboItems);
            } else if (control instanceof ComboEdit) {
                ComboEdit edit = (ComboEdit) control;
                edit.setCaption(new LocaleString(name));
                ComboProp comboProp = (ComboProp) dataEntityType.getProperty(field);
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                this.setComboValue(edit, comboItems);
            } else if (control instanceof QtyEdit) {
                QtyEdit edit = (QtyEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof FieldEdit) {
                FieldEdit edit = (FieldEdit) control;
                edit.setCaption(new LocaleString(name));
            }
            // Stored only after the editor is revealed, so the next selection knows which control
            // to hide and clear.
            this.getPageCache().put("currentField", mapping);
        }
    }

    /**
     * Copies value, name and visibility from metadata items into combo items, skipping hidden
     * ones; for example three items with the second hidden yield two choices, in their original
     * order.
     */
    private void setComboValue(ComboEdit comboEdit, List<ValueMapItem> valueMapItems) {
        ArrayList<ComboItem> comboItems = new ArrayList<ComboItem>(valueMapItems.size());
        for (ValueMapItem entry : valueMapItems) {
            if (!entry.isItemVisible()) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(entry.getValue());
            item.setCaption(entry.getName());
            item.setItemVisible(entry.isItemVisible());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The action id matches the callback registered in batchUpdFieldData; if the progress form
        // closes without return data, this dialog stays open.
        if (StringUtils.equalsIgnoreCase(BATCHUPDFIELD, key) && closedCallBackEvent.getReturnData() != null) {
            this.getView().returnDataToParent("success");
            this.getView().invokeOperation("close");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Logged for every operation, before the key is checked.
        logger.info("batch operation save start......");
        if (operateKey.equals("batchupdate")) {
            Map<Long, String> idBillnoMap = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam(BATCHUPDFIELD);
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
            DynamicObject batchopera = (DynamicObject) this.getModel().getValue(BATCHOPERA);
            // Without a chosen field there is nothing to update, so a tip is shown and no form
            // opens; a null new value, from an empty editor, is still passed on.
            if (batchopera == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择编辑字段。", "BatchUpdateBasePlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }
            String modelField = batchopera.getString("mapping");
            Object newValue = this.getModel().getValue(modelField);
            this.batchUpdFieldData(idBillnoMap, entitynumber, batchopera, newValue);
        }
    }

    private void batchUpdFieldData(Map<Long, String> idBillnoMap, String entitynumber, DynamicObject batchopera, Object newValue) {
        HashMap<String, Object> customParams = new HashMap<String, Object>();
        customParams.put(BATCHUPDFIELD, idBillnoMap);
        customParams.put(ENTITYNUMBER, entitynumber);
        // Only the id of the field definition is sent, not the object itself.
        customParams.put(BATCHOPERA, batchopera.getLong("id"));
        customParams.put(NEWVALUE, newValue);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MSPLAN_BATCHUPD);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.addCustPlugin(this.progressPluginClass);
        // Registered under BATCHUPDFIELD so closedCallBack can recognise this form's close.
        showParameter.setCloseCallBack(new CloseCallBack(this, BATCHUPDFIELD));
        this.getView().showForm(showParameter);
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        // The picker's show parameter is treated as a list parameter. enable = "1" applies to both
        // pickers, but the source filter only to batchopera, so updatevaluetracknumber lists
        // enabled rows of any source.
        List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("enable", "=", "1"));
        if (StringUtils.equals(BATCHOPERA, name)) {
            qFilters.add(new QFilter("source", "=", entitynumber));
        }
    }
}
