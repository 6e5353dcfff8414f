/*
 * Edits a consistency model bound to a bill object, whose entity decides the bill_filter grid's
 * columns, the entity operations offered in billoperation and the source bill used to filter the
 * verifymapping picker. The grid's condition is persisted as JSON in filter_value_tag:
 * beforeBindData restores it, and save or submit serialize it back before the operation runs.
 * Changing billobject resets the grid condition, clears the chosen operation and reloads the
 * operation list.
 */
package kd.mpscmm.msplan.formplugin.consistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description 一致性模型
 */
public class ConsistVerifySconfEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Order matters: columns are set first with the existing condition kept, then the
        // operation list loads, and only then is the saved condition pushed into the grid.
        updateRequestFilterCols(false);
        updateBillOp();
        initRequestFilters();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        switch (key) {
            case "save":
            // Both save and submit capture the grid state; other operations leave filter_value_tag
            // untouched.
            case "submit": {
                beforeSave();
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null) {
            // Each change entry on billobject resets the grid and reloads operations; changes to
            // any other property are ignored.
            for (ChangeData changeData : changeSet) {
                Object newValue = changeData.getNewValue();
                Object oldValue = changeData.getOldValue();
                if ("billobject".equals(key)) {
                    updateRequestFilterCols(true);
                    clearBillOp(newValue, oldValue);
                    updateBillOp();
                }
            }
        }
    }


    // 清除单据操作字段
    private void clearBillOp(Object newValue, Object oldValue) {
        IDataModel model = this.getModel();
        // The chosen operation survives only when the new bill equals the old one; clearing
        // billobject or picking another bill empties both the value and the choice list.
        if (newValue == null || !newValue.equals(oldValue)) {
            model.setValue("billoperation", null);
            ComboEdit comboEdit = this.getControl("billoperation");
            comboEdit.setComboItems(null);
        }
    }

    // 保存
    private void beforeSave() {
        IDataModel model = this.getModel();
        // The grid state is not a model field, so it is serialized into the tag at save time; the
        // tag becomes null when the grid is absent.
        String requestFilter = this.getFilterGridCondition();
        model.setValue("filter_value_tag", requestFilter);
        this.getView().updateView("filter_value");
    }

    private String getFilterGridCondition() {
        FilterGrid grid = this.getControl("bill_filter");
        if (grid == null) {
            return null;
        }
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        return SerializationUtils.toJsonString(condition);
    }

    // 更新单据操作字段，类型为实体操作
    private void updateBillOp() {
        DynamicObject objectType = (DynamicObject) this.getModel().getValue("billobject");
        if (objectType != null) {
            // The bill object's primary key is cast to String and used as the entity number for
            // the operation lookup.
            String entityNumber = (String) objectType.getPkValue();
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
            List<ComboItem> comboItems = new ArrayList<ComboItem>(16);
            for (Map<String, Object> op : ops) {
                String opTypeId = (String) op.get("type");
                // Only operations whose type is an entity operation are offered, labelled as
                // localized name plus key, e.g. key audit named Audit shows "Audit(audit)"; an
                // operation with no name shows its key alone.
                if (OperationTypeCache.isEntityOperation(opTypeId)) {
                    String opKey = (String) op.get("key");
                    Map<String, String> mapLocaleString = (Map<String, String>) op.get("name");
                    String opName = opKey;
                    if (mapLocaleString != null) {
                        opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
                    }
                    ComboItem comboItem = new ComboItem(new LocaleString(opName), opKey);
                    comboItems.add(comboItem);
                }
            }
            // With no bill object selected the existing items are left as they are; clearBillOp is
            // what empties them.
            ComboEdit comboEdit = this.getControl("billoperation");
            comboEdit.setComboItems(comboItems);
        }
    }

    // 更新要求过滤字段
    private void updateRequestFilterCols(boolean changed) {
        MainEntityType entityType = getRequireBillMainEntityType();
        FilterGrid filterGrid = this.getView().getControl("bill_filter");
        // With no bill object the grid loses both its condition and its columns, whatever changed
        // says.
        if (entityType == null) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(Collections.emptyList());
        } else {
            // changed is true only on user edits, dropping a condition built for the old entity's
            // columns; at bind time it is false so initRequestFilters can restore the saved one.
            if (changed) {
                filterGrid.SetValue(new FilterCondition());
            }
            // 构造代码高级过滤字段元数据对象。
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
        this.getView().updateView("bill_filter");
    }

    private MainEntityType getRequireBillMainEntityType() {
        IDataModel model = this.getModel();
        DynamicObject requireBill = model.getDataEntity().getDynamicObject("billobject");
        if (requireBill == null) {
            return null;
        }
        String metaDataNo = requireBill.getString("number");
        return EntityMetadataCache.getDataEntityType(metaDataNo);
    }

    // 设置过滤控件数据
    protected void setFilterGrid(String gridKey, FilterCondition condition) {
        FilterGrid reserveFilter = this.getControl(gridKey);
        reserveFilter.SetValue(condition);
    }


    // 初始化过滤控件
    private void initRequestFilters() {
        String reserveFsStr = this.getModel().getDataEntity().getString("filter_value_tag");
        FilterCondition condition;
        // A blank tag, as on a new record, gives an empty condition instead of parsing.
        if (StringUtils.isBlank(reserveFsStr)) {
            condition = new FilterCondition();
        } else {
            condition = (FilterCondition) SerializationUtils.fromJsonString(reserveFsStr, FilterCondition.class);
        }
        this.setFilterGrid("bill_filter", condition);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit verifymapping = (BasedataEdit) this.getControl("verifymapping");
        if (verifymapping != null) {
            verifymapping.addBeforeF7SelectListener(this);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("verifymapping".equals(key)) {
            // Unlike the mapping edit plugin, only the srcbill filter is added here, with no
            // destbill restriction.
            DynamicObject billObj = (DynamicObject) this.getModel().getValue("billobject");
            if (billObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“单据对象”字段。", "ConsistVerifySconfEdit_0", "mpscmm-msplan-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("srcbill", "=", billObj.getPkValue());
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }
}
