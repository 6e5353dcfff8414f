/*
 * Configures release priorities for plan execution rules. The order type dropdown is built from
 * two sources: the ordertype options of the mrp_planordertpl entity, followed by the entry's own
 * ordertype options. Only visible options are shown. Loading or copying a record only rebuilds the
 * dropdown. A new record also fills entryentity with one row per visible option, numbered from 1,
 * with targetbill set to 0 and isdefault set to true.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 计划执行规则下达优先级配置
 */
public class DropConfigureEditPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ComboEdit comboEdit = getView().getControl("ordertype");
        // 获取欲设置的下达规则
        List<ValueMapItem> comboItems = getComboItems();
        // 设置下达规则到combo上
        setComboValue(comboEdit, comboItems);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter vs = getEntryTv();
        // seq advances only for visible items, so rows are numbered without gaps. For example,
        // items A (visible), B (hidden), C (visible) give A seq 1 and C seq 2.
        int seq = 1;
        for(ValueMapItem comboItem : comboItems) {
            if(!comboItem.isItemVisible()) {
                continue;
            }
            String value = comboItem.getValue();
            // The values are ordered to match the fields declared in getEntryTv: seq, ordertype,
            // targetbill, isdefault.
            vs.addRow(new Object[] {seq++, value, 0L, Boolean.TRUE});
        }
        
        // All rows are created in one batch after the loop, using the fields and values gathered
        // in vs.
        model.batchCreateNewEntryRow("entryentity", vs);
    }
    
    
    private TableValueSetter getEntryTv() {
        // The order of addField calls must match the positions in the Object arrays passed to
        // addRow.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("ordertype");
        vs.addField("targetbill");
        vs.addField("isdefault");
        
        return vs;
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loading a record rebuilds the dropdown from the same merged list as creation, but adds
        // no rows.
        ComboEdit comboEdit = getView().getControl("ordertype");
        // 获取欲设置的下达规则
        List<ValueMapItem> comboItems = getComboItems();
        // 设置下达规则到combo上
        setComboValue(comboEdit, comboItems);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Copying a record rebuilds the dropdown the same way, so the copy shows the same options
        // as new and loaded records.
        ComboEdit comboEdit = getView().getControl("ordertype");
        // 获取欲设置的下达规则
        List<ValueMapItem> comboItems = getComboItems();
        // 设置下达规则到combo上
        setComboValue(comboEdit, comboItems);
    }

    /**
     * 欲设置的下达规则
     */
    private List<ValueMapItem> getComboItems() {
        MainEntityType planordertpl = (MainEntityType) EntityMetadataCache.getDataEntityType("mrp_planordertpl");
        ComboProp planordertplOrdertype = (ComboProp) planordertpl.getProperty("ordertype");
        List<ValueMapItem> comboItems = planordertplOrdertype.getComboItems();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObjectType dropConf = entryEntity.getDynamicObjectType();
        ComboProp dropConfOrdertype = (ComboProp) dropConf.getProperty("ordertype");
        List<ValueMapItem> comboItems2 = dropConfOrdertype.getComboItems();
        // A null or empty second list leaves the template options as the whole result; otherwise
        // those options come first, and values present in both lists are not deduplicated.
        if(comboItems2 != null && comboItems2.size() > 0) {
         comboItems.addAll(comboItems2);   
        }
        
        return comboItems;
    }

    /**
     * 设置到combo上
     */
    private void setComboValue(ComboEdit comboEdit, List<ValueMapItem> comboItems2) {
        // Capacity is the full input size, though hidden entries are skipped below, so the list
        // may end up shorter.
        List<ComboItem> comboItems = new ArrayList<>(comboItems2.size());
        for (ValueMapItem entry : comboItems2) {
            if(!entry.isItemVisible()) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(entry.getValue());
            item.setCaption(entry.getName());
            // This is always true here, because hidden entries were skipped above.
            item.setItemVisible(entry.isItemVisible());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

}
