/*
 * Drives a data-sync settings form. The source type (srctype A, B or C) decides which base-data
 * picker is shown and required, and whether the entity type can be picked directly. Picking a data
 * source or an entity mapping loads the linked records from cache. That sets the entity type,
 * rebuilds the filter grid columns, restores any stored filter and refills the field entry with
 * rows flagged isref. Two field-selector dialogs report back through closedCallBack, keyed by
 * action id. The filter grid is serialized to JSON in filtervalue_tag on Save or Submit and read
 * back in afterBindData.
 */
package kd.mpscmm.msplan.datasync.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;

/**
 * Implements AfterF7SelectListener so registerListener can attach this same instance to three
 * base-data controls; afterF7Select then tells them apart by control key.
 */
public class DataSyncSettingsFormPlugin extends AbstractBasePlugIn implements AfterF7SelectListener {
    private final static String OPER_SHOWENTITYFIELDSELECTOR = "showentityfieldselector";		// 打开实体字段选择器按钮
    private final static String OPER_ENTRYUP = "entryup";									// 实体字段表格上移按钮
    private final static String OPER_ENTRYDOWN = "entrydown";								// 实体字段表格下移按钮
    private final static String CTRL_ENTITYTYPE = "entitytype";								// 单据类型
    private final static String CTRL_SRCTYPE = "srctype";									// 数据来源
    private final static String CTRL_DATASOURCE = "datasrc";								// 数据来源-集成服务名称
    private final static String CTRL_ENTITYMAPPING = "entitymapping";						// 数据来源-单据映射
    private final static String CTRL_FILTERGRID = "filtergrid";								// 过滤条件
    private final static String BOS_FIELD_NUMBER = "number";								// 编号字段
    private final static String CTRL_ENTRYENTITY = "entryentity";							// 元数据
    private final static String ENTRY_FIELD_FIELDNAME = "fieldname";						// 字段名
    private final static String ENTRY_FIELD_FIELD = "field";    							// 标志位
    /**
     * Rows with isref true came from a data source or mapping record in afterF7Select;
     * closedCallBack keeps them whatever the user unchecks in the field selector.
     */
    private final static String ENTRY_FIELD_ISREF = "isref";								// 集成服务产生
    private final static String REF_BILLFIELDTRANSFER = "billfieldtransfer";				// 来源单据字段关系
    private final static String REF_SRCBILL = "srcbill";    								// 来源单据
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听基础资料选择及物料字段按钮点击
        BasedataEdit dataSource = (BasedataEdit) getControl(CTRL_DATASOURCE);
        dataSource.addAfterF7SelectListener(this);

        BasedataEdit entityMapping = (BasedataEdit) getControl(CTRL_ENTITYMAPPING);
        entityMapping.addAfterF7SelectListener(this);

        BasedataEdit entityType = (BasedataEdit) getControl(CTRL_ENTITYTYPE);
        entityType.addAfterF7SelectListener(this);

        // This is the only button-click listener this class registers, and click() does not check
        // its source, so a click on this field's button opens the material field selector.
        TextEdit materialFieldSelector = (TextEdit)getControl("materialfield");
        materialFieldSelector.addButtonClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 打开物料字段选择器
        BasedataEdit entitySelector = (BasedataEdit) getControl(CTRL_ENTITYTYPE);
        // The entity type number goes to the dialog as "__et__"; with no entity type chosen the
        // dialog receives null.
        DynamicObject selection = (DynamicObject) entitySelector.getModel().getValue(CTRL_ENTITYTYPE);

        FormShowParameter params = new FormShowParameter();
        // The action id "showmaterialfieldselector" routes the dialog result to the first branch
        // of closedCallBack.
        params.setCloseCallBack(new CloseCallBack(this, "showmaterialfieldselector"));
        params.setCustomParam("__et__", (selection == null) ? null : selection.getString(BOS_FIELD_NUMBER));
        params.getOpenStyle().setShowType(ShowType.Modal);
        params.setFormId("msplan_ds_sfs");
        getView().showForm(params);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] changes = e.getChangeSet();
        // For srctype only the first change is read. The pickers are reset, then the material
        // field and all entry rows are cleared. An entitytype change only clears them, even when
        // its change set is empty.
        if (changes != null && changes.length > 0 && CTRL_SRCTYPE.equals(prop.getName())) {
            ChangeData change = changes[0];
            String newVal = String.valueOf(change.getNewValue());
            updateSelectors(newVal);
            clearEntityFieldValue();
        }else if(CTRL_ENTITYTYPE.equals(prop.getName())) {
        		clearEntityFieldValue();
        }

    }
    
    /**
     * Removes every entry row, both referenced (isref) and manually chosen ones.
     */
    private void clearEntityFieldValue() {
    	    	getModel().setValue("materialfield", "");
    	    	getModel().deleteEntryData(CTRL_ENTRYENTITY);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reapplies visibility for the saved srctype. updateSelectors clears stored values only
        // when the model reports it is initialized.
        DynamicObject model = getModel().getDataEntity();
        String srcType = model.getString(CTRL_SRCTYPE);
        updateSelectors(srcType);
        DynamicObject et = model.getDynamicObject(CTRL_ENTITYTYPE);
        if (et == null) {
            return;
        }
        // Builds the filter columns the same way updateFilterCtrl does, but leaves the grid value
        // alone so the saved condition below can be restored into it.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(et.getString(BOS_FIELD_NUMBER));

        MrpEntityTypeUtil helper = new MrpEntityTypeUtil();
        List<Map<String, Object>> colxs = helper.getFilterColumns(mainEntityType);
        Map<String, IDataEntityProperty> fields = mainEntityType.getAllFields();
        List<Map<String, Object>> cols = this.removeNoAliascol(colxs, fields);

        FilterGrid filterGrid = getView().getControl(CTRL_FILTERGRID);
        filterGrid.setEntityNumber(mainEntityType.getName());
        filterGrid.setFilterColumns(cols);
        // filtervalue_tag holds the JSON written in beforeDoOperation on Save/Submit; when it is
        // empty there is nothing to restore.
        String filterContent = model.getString("filtervalue_tag");
        if (StringUtils.isEmpty(filterContent)) {
            return;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
        filterGrid.SetValue(filterCondition);
        getView().updateView(CTRL_FILTERGRID);
    }

    private void updateSelectors(String srcType) {
        IFormView view = getView();
        // flags[0] is the must-input state of datasrc and flags[1] that of entitymapping. A shows
        // and requires datasrc and B does the same for entitymapping; both lock the entity type
        // because it is derived from the picked record. C hides both pickers and unlocks the
        // entity type. Any other value leaves visibility unchanged and both flags false.
        boolean[] flags = new boolean[2];

        if ("A".equals(srcType)) {
            view.setVisible(false, CTRL_ENTITYMAPPING);
            view.setVisible(true, CTRL_DATASOURCE);
            view.setEnable(false, CTRL_ENTITYTYPE);
            flags[0] = true;
            flags[1] = false;
        } else if ("B".equals(srcType)) {
            view.setVisible(false, CTRL_DATASOURCE);
            view.setVisible(true, CTRL_ENTITYMAPPING);
            view.setEnable(false, CTRL_ENTITYTYPE);
            flags[0] = false;
            flags[1] = true;
        } else if ("C".equals(srcType)) {
            view.setEnable(true, CTRL_ENTITYTYPE);
            view.setVisible(false, CTRL_ENTITYMAPPING, CTRL_DATASOURCE);
            flags[0] = false;
            flags[1] = false;
        }

        IDataModel model = getModel();
        // When the model is not initialized only visibility and enablement change; must-input
        // flags and value clearing are skipped.
        if (!model.isInitialized()) {
            return;
        }

        BasedataEdit bd = view.getControl(CTRL_DATASOURCE);
        bd.setMustInput(flags[0]);
        bd = view.getControl(CTRL_ENTITYMAPPING);
        bd.setMustInput(flags[1]);

        // All three pickers and the entry are cleared between beginInit and endInit, then each
        // control is refreshed explicitly with updateView.
        model.beginInit();
        model.setValue(CTRL_DATASOURCE, null);
        model.setValue(CTRL_ENTITYMAPPING, null);
        model.setValue(CTRL_ENTITYTYPE, null);
        model.deleteEntryData(CTRL_ENTRYENTITY);
        model.endInit();

        view.updateView(CTRL_DATASOURCE);
        view.updateView(CTRL_ENTITYMAPPING);
        view.updateView(CTRL_ENTITYTYPE);
        view.updateView(CTRL_ENTRYENTITY);

        // The filter is reset as well because the entity type whose columns it used has just been
        // cleared.
        FilterGrid filterGrid = view.getControl(CTRL_FILTERGRID);
        filterGrid.SetValue((FilterCondition)null);
        view.updateView(CTRL_FILTERGRID);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object result = evt.getReturnData();
        // A dialog closed without return data yields a null map and nothing changes.
        Map<?, ?> map = (Map)result;
        if (map == null) {
            return;
        }

        if ("showmaterialfieldselector".equals(evt.getActionId())) {
            // Only an action key of "btnok" applies a result; the key and the "__actionVal__"
            // value are removed from the returned map as they are read.
            Object ak = map.remove("__actionKey__");
            if (ak instanceof String && ((String) ak).equals("btnok")) {
                List<?> selections = (List<?>)map.remove("__actionVal__");
                // Only the first selected item's id is stored, since the material field holds a
                // single field tag.
                Map<?, ?> sel = (Map<?, ?>)selections.get(0);
                String fieldTag = String.valueOf(sel.get("id"));
                getModel().setValue("materialfield", fieldTag);
                getView().updateView("materialfield");
            }
        }else if ("showentityfieldselector".equals(evt.getActionId())) {
            Object ak = map.remove("__actionKey__");
            if (ak instanceof String && ((String) ak).equals("btnok")) {
                List<?> selections = (List<?>)map.remove("__actionVal__");

                IDataModel model = getModel();
                DynamicObject data = model.getDataEntity();

                String srcType = data.getString(CTRL_SRCTYPE);
                if ("A".equals(srcType)) {
                    data.getDynamicObject(CTRL_DATASOURCE);
                } else if ("B".equals(srcType)) {
                    data.getDynamicObject(CTRL_ENTITYMAPPING);
                }

                // Merge rule: isref rows are kept in their order, non-isref rows are dropped, and
                // selected items whose id is not already a kept tag are appended with isref false.
                // Example: rows a(isref), b(manual) and dialog result {a, c} give a(isref),
                // c(manual); b goes because it was unchecked, and a is not duplicated.
                model.beginInit();
                DynamicObjectCollection oldEntrys = model.getEntryEntity(CTRL_ENTRYENTITY);
                Set<String> oldEntrySet = new HashSet<String>();
                List<DynamicObject> oldEntryList = new ArrayList<DynamicObject>();
                for (DynamicObject entry : oldEntrys) {
                    if (entry.getBoolean(ENTRY_FIELD_ISREF)) {
                        oldEntrySet.add(entry.getString(ENTRY_FIELD_FIELD));
                        oldEntryList.add(entry);
                    }
                }
                // The kept row objects were collected into oldEntryList before the entry is
                // emptied, and their values are copied back from that list.
                model.deleteEntryData(CTRL_ENTRYENTITY);
                int size = oldEntryList.size();
                if(size > 0) {
                		// The entry was just emptied, so the batch-created rows sit at indexes 0
                		// to size-1 and the counter i addresses them directly.
                		model.batchCreateNewEntryRow(CTRL_ENTRYENTITY, oldEntryList.size());
                		int i = 0;
                		for(DynamicObject old : oldEntryList) {
                    		model.setValue(ENTRY_FIELD_FIELDNAME, old.get(ENTRY_FIELD_FIELDNAME), i);
                    		model.setValue(ENTRY_FIELD_FIELD, old.get(ENTRY_FIELD_FIELD), i);
                    		model.setValue(ENTRY_FIELD_ISREF, true, i);
                    		i++;
                		}
                }

                // 追加创建选择项
                for (Object item : selections) {
                    Map<?, ?> sel = (Map<?, ?>) item;
                    String fieldTag = String.valueOf(sel.get("id"));
                    if (oldEntrySet.contains(fieldTag)) {
                        continue;
                    }
                    // createNewEntryRow returns the index of the appended row, which the following
                    // setValue calls target.
                    int i = model.createNewEntryRow(CTRL_ENTRYENTITY);
                    model.setValue(ENTRY_FIELD_FIELDNAME, sel.get("text"), i);
                    model.setValue(ENTRY_FIELD_FIELD, fieldTag, i);
                    model.setValue(ENTRY_FIELD_ISREF, false, i);
                }
                model.endInit();
                getView().updateView(CTRL_ENTRYENTITY);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        Object src = evt.getSource();
        // Among Donothing operations only the key showentityfieldselector is handled here; the
        // other keys pass through unchanged.
        if (src instanceof Donothing) {
            Donothing oper = (Donothing) src;
            String operKey = oper.getOperateKey();
            if (OPER_SHOWENTITYFIELDSELECTOR.equals(operKey)) {
                // 切换到实体字段选择器
                BasedataEdit entitySelector = (BasedataEdit) getControl(CTRL_ENTITYTYPE);
                DynamicObject selection = (DynamicObject) entitySelector.getModel().getValue(CTRL_ENTITYTYPE);

                FormShowParameter params = new FormShowParameter();
                params.setCloseCallBack(new CloseCallBack(this, "showentityfieldselector"));
                params.setCustomParam("__et__", (selection == null) ? null : selection.getString(BOS_FIELD_NUMBER));

                // 初始化已选中项
                Set<String> fields = new HashSet<String>();
                DynamicObjectCollection entrys = getModel().getEntryEntity(CTRL_ENTRYENTITY);
                for (DynamicObject entry : entrys) {
                    fields.add(entry.getString(ENTRY_FIELD_FIELD));
                }

                params.setCustomParam("__selections__", fields);
                params.getOpenStyle().setShowType(ShowType.Modal);
                params.setFormId("msplan_ds_mfs");
                getView().showForm(params);
            }
        } else if (src instanceof Save || src instanceof Submit) {
            // Save or Submit is cancelled with a message when the filter has no rows. Otherwise
            // the condition is stored as JSON in filtervalue_tag and filtervalue is blanked.
            FilterGrid filterGrid = getView().getControl(CTRL_FILTERGRID);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            List<SimpleFilterRow> rows = filterCondition.getFilterRow();
            if (rows == null || rows.size() < 1) {
            	evt.setCancel(true);
	        	getView().showMessage(ResManager.loadKDString("过滤条件设置不允许为空。", "DataSyncSettingsFormPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
	        	return;
            }
            String filterContent = SerializationUtils.toJsonString(filterCondition);
            getModel().setValue("filtervalue", "");
            getModel().setValue("filtervalue_tag", filterContent);
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Object src = evt.getSource();
        // Only base-data pickers are handled; any other source returns before beginInit.
        if (!(src instanceof BasedataEdit)) {
            return;
        }
        IDataModel model = getModel();
        // beginInit runs before the try and endInit runs in finally, so every return below,
        // including the early ones, ends init and refreshes the filter grid, entry and entity
        // type.
        model.beginInit();
        DynamicObject data = model.getDataEntity();
        try {
            BasedataEdit bd = (BasedataEdit) src;
            DynamicObject em = null;
            String key = bd.getKey();
            String filterContent = null;
            // Data source path: the data source record is loaded for its filter_tag, then its
            // billfieldtransfer reference is loaded in turn, and em ends up as that record.
            if (CTRL_DATASOURCE.equals(key)) {
                em = data.getDynamicObject(CTRL_DATASOURCE);
                if(em != null) {
	                filterContent = BusinessDataServiceHelper
		    	                .loadSingleFromCache(
		    	                		em.getDataEntityType().getName(),
		                                "id, filter_tag, entryentity.*",
		                                new QFilter[]{
		                                        new QFilter("id", "=", em.getLong("id"))
		                                })
	                            .getString("filter_tag");
		                em = em.getDynamicObject(REF_BILLFIELDTRANSFER);
		                em = BusinessDataServiceHelper
		                        .loadSingleFromCache(
		                        		em.getDataEntityType().getName(),
		                                "id, sourcefieldflag, sourcefieldname, calculateexc_tag",
		                                new QFilter[]{
		                                        new QFilter("id", "=", em.getLong("id"))
		                                });
                }
            } else if (CTRL_ENTITYMAPPING.equals(key)) {
            		// Entity mapping path: the mapping record itself supplies both filter_tag and
            		// the field columns.
            		em = data.getDynamicObject(CTRL_ENTITYMAPPING);
            		if(em != null) {
		                em = BusinessDataServiceHelper
		                        .loadSingleFromCache(
		                        		em.getDataEntityType().getName(),
		                                "id, filter_tag, sourcefieldflag, sourcefieldname, calculateexc_tag",
		                                new QFilter[]{
		                                        new QFilter("id", "=", em.getLong("id"))
		                                });	
	            		filterContent = em.getString("filter_tag");
            		}else {
            			em = null;
            		}
            } else if (CTRL_ENTITYTYPE.equals(key)) {
            		// Picking an entity type directly resets the filter grid to that entity's
            		// columns with an empty condition, then returns before the entry rebuild
            		// below.
            		DynamicObject et = data.getDynamicObject(CTRL_ENTITYTYPE);
            		if(et != null) {
                		updateFilterCtrl(et.getString(BOS_FIELD_NUMBER));
                		return;
            		}
            		em = null;
            } else {
            		return;
            }
            // Reached when the picker was cleared, or when the entity type is empty; the entity
            // type, entry rows and filter are all cleared to match.
            if(em == null) {
            	model.setValue(CTRL_ENTITYTYPE, null);
            	model.deleteEntryData(CTRL_ENTRYENTITY);
            	FilterGrid filterGrid = (FilterGrid)getView().getControl(CTRL_FILTERGRID);
            	filterGrid.SetValue((FilterCondition)null);
            	return;
            }
            // em is loaded again with its srcbill reference fields, and that srcbill becomes the
            // entity type; em itself is kept for the entry rebuild below.
            DynamicObject et = BusinessDataServiceHelper
                    .loadSingleFromCache(
                    		em.getDataEntityType().getName(),
                            "id, name, number, srcbill.id, srcbill.name, srcbill.number",
                            new QFilter[]{
                                    new QFilter("id", "=", em.getLong("id"))
                            })
                    .getDynamicObject(REF_SRCBILL);

            model.setValue(CTRL_ENTITYTYPE, et);
            String entityType = et.getString(BOS_FIELD_NUMBER);
            this.updateFilterCtrl(entityType);
            // The stored filter is applied only after updateFilterCtrl, because that call resets
            // the grid to an empty condition; applying it first would lose it.
            if (!StringUtils.isEmpty(filterContent)) {
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
                FilterGrid filterGrid = getView().getControl(CTRL_FILTERGRID);
                filterGrid.SetValue(filterCondition);
            }

            // The entry is rebuilt from the record's rows: sourcefieldflag goes to field and
            // sourcefieldname to fieldname. Rows with an empty sourcefieldname are skipped, and
            // every row created is flagged isref so closedCallBack keeps it.
            DynamicObjectCollection fields = em.getDynamicObjectCollection("entryentity");
            model.deleteEntryData(CTRL_ENTRYENTITY);
            for (DynamicObject field : fields) {
                String fieldName = field.getString("sourcefieldflag");
                String fieldTag = field.getString("sourcefieldname");
                if (StringUtils.isEmpty(fieldTag)) {
                    continue;
                }
                int i = model.createNewEntryRow(CTRL_ENTRYENTITY);
                model.setValue(ENTRY_FIELD_FIELDNAME, fieldTag, i);
                model.setValue(ENTRY_FIELD_FIELD, fieldName, i);
                model.setValue(ENTRY_FIELD_ISREF, true, i);
            }
        } finally {
            model.endInit();
            getView().updateView(CTRL_FILTERGRID);
            getView().updateView(CTRL_ENTRYENTITY);
            getView().updateView(CTRL_ENTITYTYPE);
        }
    }

    /**
     * 更新过滤条件控件
     * @param et 单据类型编码
     */
    private void updateFilterCtrl(String et) {
        // Shared by afterF7Select for both the direct entity-type pick and the picks derived from
        // a record. It points the grid at the entity, keeps only the columns removeNoAliascol
        // leaves and clears the condition.
        FilterGrid filterGrid = getView().getControl(CTRL_FILTERGRID);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(et);
        MrpEntityTypeUtil helper = new MrpEntityTypeUtil();
        List<Map<String, Object>> colxs = helper.getFilterColumns(mainEntityType);
        Map<String, IDataEntityProperty> fields = mainEntityType.getAllFields();
        List<Map<String, Object>> cols = this.removeNoAliascol(colxs, fields);
        filterGrid.SetValue(new FilterCondition());
        filterGrid.setEntityNumber(mainEntityType.getName());
        filterGrid.setFilterColumns(cols);
    }

    /**
     * 移除过滤列中没有别名的字段（含其下级字段）对应的列，
     * 分类属性字段视为没有别名
     */
    private List<Map<String, Object>> removeNoAliascol(List<Map<String, Object>> cols, Map<String, IDataEntityProperty> fields) {
        // First pass: for each field whose alias equals "" (ItemClassProp fields are forced to
        // ""), marks every column whose fieldName is the field key or starts with key plus a dot.
        // Example: key "org" marks "org" and "org.name" but not "orgunit". A null alias does not
        // equal "", so its columns stay.
        Iterator<Map.Entry<String, IDataEntityProperty>> it = fields.entrySet().iterator();
        List<Integer> lstindex = new ArrayList<Integer>();
        List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
        while (it.hasNext()) {
            Map.Entry<String, IDataEntityProperty> entry = it.next();
            IDataEntityProperty entity = entry.getValue();
            String key = entry.getKey();
            String alias = entity.getAlias();
            if (entity instanceof ItemClassProp) {
                alias = "";
            }
            if ("".equals(alias)) {
                int i = 0;
                for (Map<String, Object> map : cols) {
                    String skey = (String) map.get("fieldName");
                    if (skey.equals(key) || skey.indexOf(key + ".") == 0) {
                        lstindex.add(i);
                    }
                    i++;
                }
            }
        }

        // Second pass keeps the unmarked columns in their original order. A column marked by more
        // than one field is still dropped once, because only membership in lstindex is checked.
        int i = 0;
        for (Map<String, Object> map : cols) {
            if (!lstindex.contains(i)) {
                res.add(map);
            }
            i++;
        }

        return res;
    }
}
