/*
 * Backs the edit form of a resource-check definition. It narrows base-data pickers, resets
 * dependent fields when a key field changes, and opens modal pickers for filters, fields,
 * formulas, id fields and SQL parameters. The click, cellClick and beforeDoOperation handlers open
 * each modal with a CloseCallBack whose action id is usually the clicked control key, and
 * closedCallBack routes on that id to write the result into the model, mostly on the entry's
 * current row. propertyChanged sends each edited field to a clear or reset method; some of these
 * set the page-cache flag isIgnoreChangeListener and wrap their writes in beginInit/endInit. The
 * check type (A, B or C) and the check range (A or B) decide which tabs' data gets cleared, and
 * the result-field entry is rebuilt from the chosen result entity's entryentity fields.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.business.helper.ResourceFieldHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.resourcecheck.utils.SqlParamUtils;

/**
 * Listens for clicks, F7 openings, toolbar items and grid cell clicks on the form;
 * registerListener must attach it to each control before any of those handlers fire.
 */
public class ResourceCheckEditFormPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener, ItemClickListener, CellClickListener {
    /**
     * Application id passed to ResManager.loadKDString with every resource key used for tips and
     * default captions.
     */
    private static final String APPPARAM = "mpscmm-msplan-formplugin";
    public static final String BY_CAL = "1";
    public static final String BY_CONDITION = "2";
    public static final String BY_NUMBER = "3";
    public static final String BY_OTHER = "4";
    public static final String BY_FLEXMETRIC = "5";
    /**
     * Prefix of the page-cache key for the formula field tree; openCalBillFieldView appends "_"
     * and the source entity pk, so each source entity gets its own cached tree.
     */
    private static final String CACHE_SRCBILL_CAL = "cache_srcbilltree_cal";
    /**
     * The form id and the custom-parameter keys below are what showFormulaForm hands to the
     * formula editor form.
     */
    public static final String FormId_Formula = "botp_formula";
    public static final String CustParamKey_Formula = "formula";
    public static final String CustParamKey_TreeNodes = "treenodes";
    public static final String CustParamKey_EntityNumber = "entitynumber";
    public static final String CustParamKey_FunctionTypes = "functiontypes";

    // 结果赋值-按公式，支持的方法
    private String[] supportMethodReport = new String[]{"ROUND", "ABS", "INT", "STRING",
            "LEFT", "RIGHT", "LOWER", "UPPER", "CONCAT", "REPLACE", "LEN", "NOW",
            "TO_DATE", "DATE", "YMDDATE", "YEAR", "MONTH", "DAY", "QUARTER", "DATEDIF",
            "DATEADD", "TO_CHAR", "GetInwareOrgByOrg", "GetPurChaseOrgByOrg"};

    /**
     * Picks a narrowing filter by the key of the base-data control being opened and appends it to
     * the list's existing QFilters, so any filters already there still apply.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control con = (Control) e.getSource();
        String source = con.getKey();
        // Row of the entry the picker was opened on; only the resultitem branch reads it, as a row
        // of groupcheckentry.
        int rowIndex = e.getRow();
        if ("resultentitynumber".equals(source)) {
            filterById(e, getAllResultEntityIdSet());
        } else if ("entryleftentity".equals(source) || "entryrightentity".equals(source)) {
            filterById(e, getHeadEntityNumberSet());
        } else if ("resourcecheckitem".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            String entityNumber = getMainEntityNumber();
            // Lists only check items whose mainentity equals this form's main entity and that do
            // not show results directly; with no main entity chosen, the compared value is "".
            QFilter qfilter = new QFilter("mainentity", "=", entityNumber);
            qfilter.and(new QFilter("isdirshowresult", "=", false));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else if ("resultitem".equals(source)) {
            // Priority of the row whose picker is opening; the filter below lets a row refer only
            // to items on rows of lower priority.
            Integer itempriority = (Integer) this.getModel().getValue("itempriority", rowIndex);
            //0是无效值，高优先级不能引用低优先级
            if (itempriority == null || itempriority == 0) {
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                // A null or zero priority adds a filter requiring number to equal null and stops
                // here, so the picker is not narrowed by the priority loop.
                QFilter qfilter = new QFilter("number", "=", null);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                return;
            }
            // Collects the item numbers of rows whose priority is strictly lower than this row's:
            // with rows of priority 1, 2, 3 and the current row at 3, only the items of rows 1 and
            // 2 qualify, and rows of equal priority, including this one, are left out.
            int size = this.getModel().getEntryEntity("groupcheckentry").size();
            Set<String> entitys = new HashSet<>(8);
            for (int i = 0; i < size; i++) {
                int olditempriority = (int) this.getModel().getValue("itempriority", i);
                if (itempriority > olditempriority) {
                    DynamicObject item = (DynamicObject) this.getModel().getValue("resourcecheckitem", i);
                    if (item != null)
                        entitys.add(item.getString("number"));
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // When no lower-priority row has an item, the set is empty and the in-filter compares
            // against an empty collection.
            QFilter qfilter = new QFilter("number", "in", entitys);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * Narrows the picker to the given ids; a null or empty set gives an equality filter on the
     * empty string instead of an in-filter over nothing.
     */
    private void filterById(BeforeF7SelectEvent e, Set<String> idSet) {
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = null;
        if (idSet == null || idSet.isEmpty()) {
            qfilter = new QFilter("id", "=", "");
        } else {
            qfilter = new QFilter("id", "in", idSet);
        }
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * 获取检查范围和检查对象实体标识
     */
    private Set<String> getHeadEntityNumberSet() {
        // Holds the pks of the check-range and check-object entities; each is "" when unset, and
        // the set merges duplicates, so it has one or two entries.
        Set<String> dsSet = new HashSet<>(16);
        dsSet.add(getMainEntityNumber());
        dsSet.add(getSrcEntityNumber());
        return dsSet;
    }

    /**
     * Returns the main entity's pk as a string, or "" when none is chosen; callers use
     * StringUtils.isEmpty on the result to detect an unset main entity.
     */
    private String getMainEntityNumber() {
        DynamicObject entity = (DynamicObject) this.getModel().getValue("mainentity");
        return entity == null ? "" : (String) entity.getPkValue();
    }

    private String getSrcEntityNumber() {
        DynamicObject entity = (DynamicObject) this.getSrcEntityObject();
        return entity == null ? "" : (String) entity.getPkValue();
    }

    /**
     * Raw base-data value of srcentity, which may be null; getSrcEntityNumber and afterAddRow read
     * it.
     */
    private DynamicObject getSrcEntityObject() {
        return (DynamicObject) getModel().getValue("srcentity");
    }

    /**
     * 获取所有可以作为结果校的实体
     */
    private Set<String> getAllResultEntityIdSet() {
        // Gathers the number of every bos_entitymeta row whose inheritpath contains the fixed
        // marker string, then adds msplan_checkresult, and returns these as the candidates for the
        // result entity picker.
        Set<String> dsSet = new HashSet<>(16);
        QFilter parentFilter = new QFilter("inheritpath", "like", "%" + "445UHYN+EFU5" + "%");
        // The try-with-resources block closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(ResourceCheckEditFormPlugin.class.getName(), "bos_entitymeta", "number",
                new QFilter[]{parentFilter}, "id")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                dsSet.add(row.getString("number"));
            }
        }
        //中间表也需显示
        dsSet.add("msplan_checkresult");
        return dsSet;
    }

    /**
     * Wires every interactive control; each key added to the click listeners here must also have a
     * matching case in click(), or the click does nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("javafilterrule");
        this.addClickListeners("idsetfieldtag");
        this.addClickListeners("calculatetext");
        this.addClickListeners("targetfieldnumber");
        this.addClickListeners("srcfieldnumber");
        this.addClickListeners("entryleftfieldnumber");
        this.addClickListeners("entryrightfieldnumber");
        this.addClickListeners("resultcalculatetext");
        this.addClickListeners("resultsrcfieldflag");

        // 结果实体标识
        BasedataEdit resultEntityNumber = this.getControl("resultentitynumber");
        resultEntityNumber.addBeforeF7SelectListener(this);

        BasedataEdit resultitem = this.getControl("resultitem");
        resultitem.addBeforeF7SelectListener(this);

        BasedataEdit groupCheckItemNumber = this.getControl("resourcecheckitem");
        groupCheckItemNumber.addBeforeF7SelectListener(this);

        BasedataEdit entryLeftEntity = this.getControl("entryleftentity");
        entryLeftEntity.addBeforeF7SelectListener(this);
        BasedataEdit entryRightEntity = this.getControl("entryrightentity");
        entryRightEntity.addBeforeF7SelectListener(this);

        // The grid lookups are null-checked so the form still loads when a grid control is not on
        // the layout.
        EntryGrid filterEntryGrid = this.getView().getControl("filterentry");
        if (filterEntryGrid != null)
            filterEntryGrid.addCellClickListener(this);

        EntryGrid checkLogicEntryGrid = this.getView().getControl("checklogicentry");
        if (checkLogicEntryGrid != null)
            checkLogicEntryGrid.addCellClickListener(this);

        this.addClickListeners("bizresultfieldname");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The flag is "true" only while changeByEntryFilterType or the left/right entity-type
        // handlers are rewriting a row, which keeps their own writes from re-entering these
        // handlers.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) // 忽略控制值重置导致的监听
            return;

        // 当前编辑的字段
        String proName = e.getProperty().getName();
        // 值变化内容集合
        ChangeData[] changeSet = e.getChangeSet();
        // 无变化，不处理
        if(changeSet.length <= 0) return;
        // 旧值
        Object oldValue = changeSet[0].getOldValue();
        // 新值
        Object newValue = changeSet[0].getNewValue();
        // 编辑字段所处分录行索引->第几行
        int rowIndex = changeSet[0].getRowIndex();
        // 新值与旧值相等，不处理
        if (Objects.equals(oldValue, newValue))
            return;

		/* 检查面板 */

        // 监听-检查范围切换
        if (StringUtils.equals("checkrange", proName))
            clearValueByChangeRange((String) newValue);

            // 监听-检查方式切换
        else if (StringUtils.equals("checktype", proName))
            clearValueByCheckType((String) newValue);

            // 监听-检查范围实体切换
        else if (StringUtils.equals("mainentity", proName))
            changeByMainEntity(oldValue == null ? null : (DynamicObject) oldValue, newValue == null ? null : (DynamicObject) newValue);
            // 监听-检查对象实体切换
        else if (StringUtils.equals("srcentity", proName))
            changeBySrcEntity(oldValue == null ? null : (DynamicObject) oldValue, newValue == null ? null : (DynamicObject) newValue);
            // 监听-输出结果实体切换
        else if (StringUtils.equals("resultentitynumber", proName)) {
            // 重置结果校验和字段
            getModel().deleteEntryData("resultfieldentry");
            // The result-field rows are only cleared here; they are rebuilt only by the
            // updateresultfieldentry operation through initResultFieldEntryColumn.
            getView().updateView("resultfieldentry");
        } // 监听-单据规则分录切换
        else if (StringUtils.equals("entryfiltertype", proName))
            changeByEntryFilterType((String) newValue, rowIndex);
            // 校验逻辑左侧类型
        else if (StringUtils.equals("entryleftentitytype", proName))
            changeByEntryLeftEntityType((String) newValue, rowIndex);
            // 校验逻辑右侧类型
        else if (StringUtils.equals("entryrightentitytype", proName))
            changeByEntryRightEntityType((String) newValue, rowIndex);
            // 字段编码清空时，同步清空字段名称
        else if (StringUtils.equals("targetfieldnumber", proName) || StringUtils.equals("srcfieldnumber", proName)
                || StringUtils.equals("entryleftfieldnumber", proName) || StringUtils.equals("entryrightfieldnumber", proName)
                || StringUtils.equals("resultsrcfieldflag", proName)) {
            // Only clearing a field code is handled here; choosing a field code is written back by
            // closedCallBack, which sets the code and its name together.
            if (newValue == null || "".equals(newValue.toString()))
                changeByFieldNumber(proName, rowIndex);
        } else if (StringUtils.equals("converttype", proName))
            clearValueByConvertType((String) newValue, rowIndex);

            // 关联条件
        else if (StringUtils.equals("condition", proName))
            clearValueByCondition((String) newValue, rowIndex);

            //结果赋值清空值
        else if (StringUtils.equals("resultconverttype", proName))
            clearValueByResultConvertType((String) newValue, rowIndex);
        else if (StringUtils.equals("resultcalculatetext", proName))
            clearValueByResultCalculateText(newValue, rowIndex);
        else if (StringUtils.equals("calculatetext", proName))
            clearValueByCalculateText(newValue, rowIndex);
        else if (StringUtils.equals("bizresultfieldname", proName)) {
            // Emptying the displayed result field name also clears its stored code, so the two
            // stay paired.
            if (newValue == null || "".equals(newValue.toString()))
                getModel().setValue("bizresultfieldnumber", "");
        }
                //单据切换值
        else if (StringUtils.equals("onetype", proName))
            changeByOneType((boolean) newValue);

            //是否显示字段
        else if (StringUtils.equals("isshow", proName)) {
            // When a row's isshow is unchecked, this scans all result rows; if none is still
            // shown, it warns and re-checks the row. For example, with three rows of which two are
            // already hidden, unchecking the third finds no shown row and restores it. The restore
            // fires this handler again with true, which does nothing because only the unchecked
            // case is acted on.
            Boolean isshow = (Boolean) getModel().getValue("isshow", rowIndex);
            if (!isshow) {
                int size = this.getModel().getEntryEntity("resultfieldentry").size();
                Boolean isShowAll = false;
                for (int i = 0; i < size; i++) {
                    Boolean isShowFiled = (Boolean) this.getModel().getValue("isshow", i);
                    if (isShowFiled) {
                        isShowAll = true;
                        break;
                    }
                }
                if (!isShowAll) {
                    getView().showTipNotification(ResManager.loadKDString("至少有一个字段需要显示，不允许将所有字段都隐藏。", "ResourceCheckEditFormPlugin_13", APPPARAM, new Object[0]));
                    this.getModel().setValue("isshow", true, rowIndex);
                }
            }
        }
        //结果来源对象改变
        else if (StringUtils.equals("resultsrcobj", proName)) {
            // Source object "A" points the row at the check-range entity and any other value at
            // the check-object entity; the source field and formula values are then cleared
            // because they named fields of the previous entity.
            String resultsrcobj = (String) getModel().getValue("resultsrcobj", rowIndex);
            if ("A".equals(resultsrcobj))
                getModel().setValue("resultsrcentityflag", getMainEntityNumber(), rowIndex);
            else
                getModel().setValue("resultsrcentityflag", getSrcEntityNumber(), rowIndex);
            //来源对象改变，相关的字段置空
            getModel().setValue("resultsrcfieldflag", "", rowIndex);
            getModel().setValue("resultsrcfieldname", "", rowIndex);
            getModel().setValue("resultcalculateexc", "", rowIndex);
            getModel().setValue("resultcalculatetext", "", rowIndex);
            getModel().setValue("resultcalculateexc_tag", "", rowIndex);
        }

    }

    /**
     * A new check-range entity makes the rows built on the old one meaningless. For type A it
     * updates the type-A filter row and clears the field-match and check-logic rows, for type C it
     * clears the Java tab, and for every type it rebuilds the result rows and clears group checks.
     */
    private void changeByMainEntity(DynamicObject oldValue, DynamicObject newValue) {
        // 若为检查方式A，则修改“检查对象实体标识”，过滤条件的“检查范围”实体标识也应该改变
        if (isCheckTypeA()) {
            addEntityToFilterEntry(newValue, "A");
            getModel().deleteEntryData("fieldmatchentry");
            getModel().deleteEntryData("checklogicentry");
            getView().updateView("fieldmatchentry");
            getView().updateView("checklogicentry");
        }

        // 清空 使用java的页签相关的信息与配置
        if (isCheckTypeC()) {
            clearJavaPageData();
        }
        clearAndResetResultPageData();
        clearGroupCheckPageData();
        // Puts the id-set field back to "id", the same default that getIdSetTag returns when the
        // field is empty.
        getModel().setValue("idsetfieldtag", "id");
    }

    /**
     * For type A, a new check-object entity replaces or removes the type-B filter row and clears
     * the field-match and check-logic rows; other types keep their data.
     */
    private void changeBySrcEntity(DynamicObject oldValue, DynamicObject newValue) {
        // 若为检查方式A，则修改“检查对象实体标识”，过滤条件的“检查对象实体标识”实体标识也应该改变
        if (isCheckTypeA()) {
            addEntityToFilterEntry(newValue, "B");
            getModel().deleteEntryData("fieldmatchentry");
            getModel().deleteEntryData("checklogicentry");
            getView().updateView("fieldmatchentry");
            getView().updateView("checklogicentry");
        }
    }

    /**
     * Rebuilds the choices of the left entity-type combo: "A" (check range) is always offered, and
     * "B" (check object) only when the flag is off. Turning the flag on also clears the
     * check-object entity and all check-logic rows, since rows may have referred to it.
     */
    private void changeByOneType(boolean newValue) {
        ComboEdit combEntryLeftEntityType = (ComboEdit) this.getControl("entryleftentitytype");
        List<ComboItem> listAdd = new ArrayList<>(16);
        listAdd.add(this.genCombItemData("A", ResManager.loadKDString("检查范围", "ResourceCheckEditFormPlugin_06", APPPARAM, new Object[0])));
        if (newValue) {
            getModel().setValue("srcentity", null);
            getModel().deleteEntryData("checklogicentry");
        } else {
            listAdd.add(this.genCombItemData("B", ResManager.loadKDString("检查对象", "ResourceCheckEditFormPlugin_07", APPPARAM, new Object[0])));
        }
        combEntryLeftEntityType.setComboItems(listAdd);
    }

    // 生成下拉款数据
    private ComboItem genCombItemData(String keyString, String displayName) {
        // Builds one combo entry whose stored value is keyString and whose caption is displayName.
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(displayName));
        comboItem.setValue(keyString);
        return comboItem;
    }

    // 根据类型 判断实体标识字段 并获取相应的实体
    private DynamicObject getEntityByType(String entityNumberType) {
        // Only "A" maps to mainentity; every other value, null included, maps to srcentity.
        String entityField = "A".equals(entityNumberType) ? "mainentity" : "srcentity";
        return (DynamicObject) this.getModel().getValue(entityField);
    }

    // 单据规则类型改变 重置其他相关控制值
    private void changeByEntryFilterType(String newValue, int rowIndex) {
        // A new filter type invalidates the whole row, so every dependent cell is cleared.
        // beginInit and the ignore flag keep each of these writes from reaching propertyChanged
        // handlers such as the condition and right-entity-type ones, which would otherwise run
        // their own clearing in between.
        getModel().beginInit();
        getPageCache().put("isIgnoreChangeListener", "true"); // 重置值不触发填充生效于entrySet，但会生效于beginInit后的视图
        getModel().setValue("entryleftfieldnumber", null, rowIndex);
        getModel().setValue("entryleftfieldname", null, rowIndex);
        getModel().setValue("condition", null, rowIndex);
        getModel().setValue("entryrightentitytype", null, rowIndex);
        getModel().setValue("entryrightentity", null, rowIndex);
        getModel().setValue("entryrightfieldnumber", null, rowIndex);
        getModel().setValue("entryrightfieldname", null, rowIndex);
        getModel().setValue("entryfilterrule", null, rowIndex);
        getModel().setValue("entryfiltervalue", null, rowIndex);
        getModel().setValue("entryfiltervalue_tag", null, rowIndex);
        getModel().endInit();
        // Values written during init are not pushed to the client, so each cleared cell is
        // refreshed one by one after endInit.
        getView().updateView("entryleftfieldnumber", rowIndex);
        getView().updateView("entryleftfieldname", rowIndex);
        getView().updateView("condition", rowIndex);
        getView().updateView("entryrightentitytype", rowIndex);
        getView().updateView("entryrightentity", rowIndex);
        getView().updateView("entryrightfieldnumber", rowIndex);
        getView().updateView("entryrightfieldname", rowIndex);
        getView().updateView("entryfilterrule", rowIndex);
        getView().updateView("entryfiltervalue", rowIndex);
        getView().updateView("entryfiltervalue_tag", rowIndex);
        // Clearing the flag last restores normal change handling for the next user edit.
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    // 校验逻辑左侧分录-数据源类型改变 重置其他相关控制值
    private void changeByEntryLeftEntityType(String newValue, int rowIndex) {
        // Resolves the entity for the new left-side type ("A" to the main entity, otherwise the
        // source entity), stores it on the row and clears the left field code and name, with the
        // same init and flag guard as the filter-type reset.
        DynamicObject entity = getEntityByType(newValue);

        getModel().beginInit();
        getPageCache().put("isIgnoreChangeListener", "true"); // 重置值不触发填充生效于entrySet，但会生效于beginInit后的视图
        // 设置实体标识
        getModel().setValue("entryleftentity", entity, rowIndex);
        getModel().setValue("entryleftfieldnumber", null, rowIndex);
        getModel().setValue("entryleftfieldname", null, rowIndex);
        getModel().endInit();
        getView().updateView("entryleftentity", rowIndex);
        getView().updateView("entryleftfieldnumber", rowIndex);
        getView().updateView("entryleftfieldname", rowIndex);
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    // 校验逻辑右侧分录-数据源类型改变 重置其他相关控制值
    private void changeByEntryRightEntityType(String newValue, int rowIndex) {
        // Mirrors the left-side reset for the right side: it stores the entity resolved from the
        // new type and clears the right field code and name.
        DynamicObject entity = getEntityByType(newValue);

        getModel().beginInit();
        getPageCache().put("isIgnoreChangeListener", "true"); // 重置值不触发填充生效于entrySet，但会生效于beginInit后的视图
        getModel().setValue("entryrightentity", entity, rowIndex);
        getModel().setValue("entryrightfieldnumber", null, rowIndex);
        getModel().setValue("entryrightfieldname", null, rowIndex);
        getModel().endInit();
        getView().updateView("entryrightentity", rowIndex);
        getView().updateView("entryrightfieldnumber", rowIndex);
        getView().updateView("entryrightfieldname", rowIndex);
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Clears the name field paired with the emptied code field, using the mapping in
     * getFieldNameByFieldNumber. An empty target field also clears the source field and every
     * formula value of the row, because those were chosen to fill that target.
     */
    private void changeByFieldNumber(String fieldNumber, int rowIndex) {
        String fieldName = getFieldNameByFieldNumber(fieldNumber);
        getModel().setValue(fieldName, null, rowIndex);
        getView().updateView(fieldName, rowIndex);

        if ("targetfieldnumber".equals(fieldNumber)) { //目标字段置空，关联的来源字段和计算公式也得置空
            getModel().setValue("srcfieldnumber", null, rowIndex);
            getModel().setValue("srcfieldname", null, rowIndex);
            getModel().setValue("calculatetext", null, rowIndex);
            getModel().setValue("calculateexc", null, rowIndex);
            getModel().setValue("calculateexc_tag", null, rowIndex);
        }
    }

    /**
     * Returns the first filter row whose entitytype equals the given type, or null when none
     * matches; at most one row per type is expected, since addEntityToFilterEntry reuses a
     * matching row.
     */
    private DynamicObject getFilterEntryByType(String type) {
        DynamicObjectCollection coll = getModel().getEntryEntity("filterentry");
        for (DynamicObject entry : coll) {
            if (type.equals(entry.getString("entitytype"))) {
                return entry;
            }
        }
        return null;
    }

    // 新增Entity至过滤范围
    private void addEntityToFilterEntry(DynamicObject newValue, String type) {
        // Keeps one filter row per entity type. With an entity it updates the row of that type or
        // appends a new one, resetting its rule because a rule built for the old entity no longer
        // fits. With null it removes that row.
        DynamicObject entry = getFilterEntryByType(type); // 获取重写初始化数据
        DynamicObjectCollection coll = getModel().getEntryEntity("filterentry");
        if (newValue != null) { // 若存在实体，则实体添加,
            if (entry == null) {
                entry = coll.addNew();
            }
            // seq takes the current row count; for a newly appended row that is its 1-based
            // position, so the second row gets 2.
            entry.set("seq", coll.size());
            entry.set("entitytype", type);
            entry.set("filterentity", newValue);
            entry.set("filterrule", "");
            entry.set("filterrulevalue", "");
            entry.set("filterrulevalue_tag", "");
        } else if (entry != null) { // 若为空，则指定行删除
            coll.remove(entry);
        }
        // The rows were changed directly on the collection rather than through setValue, so the
        // entry cache and view are refreshed explicitly.
        getModel().updateEntryCache(coll);
        getView().updateView("filterentry");
    }

    ///////////////// 判断检查方式、范围等属于哪种类型 /////////////////

    private boolean isCheckTypeA() {
        // Check type is compared as a code string; "A", "B" and "C" select the entity-config, SQL
        // and Java tabs that the clear methods below reset.
        return "A".equals((String) this.getModel().getValue("checktype"));
    }

    private boolean isCheckTypeB() {
        return "B".equals((String) this.getModel().getValue("checktype"));
    }

    private boolean isCheckTypeC() {
        return "C".equals((String) this.getModel().getValue("checktype"));
    }

    private boolean isGroupCheckRange() {
        return "B".equals((String) this.getModel().getValue("checkrange"));
    }

    ///////////////// 联动清除脚本数据 /////////////////

    public void clearValueByConvertType(String newData, int rowIndex) {
        // Any change of the convert type, whatever the new value, empties the source field and
        // every formula value, because each type fills the row differently.
        getModel().setValue("srcfieldnumber", null, rowIndex);
        getModel().setValue("srcfieldname", null, rowIndex);
        getModel().setValue("calculatetext", null, rowIndex);
        getModel().setValue("calculateexc", null, rowIndex);
        getModel().setValue("calculateexc_tag", null, rowIndex);
    }

    /**
     * Same reset for a result row: its source field and formula values are emptied when the result
     * convert type changes.
     */
    public void clearValueByResultConvertType(String newData, int rowIndex) {
        getModel().setValue("resultsrcfieldflag", null, rowIndex);
        getModel().setValue("resultsrcfieldname", null, rowIndex);
        getModel().setValue("resultcalculateexc", null, rowIndex);
        getModel().setValue("resultcalculateexc_tag", null, rowIndex);
        getModel().setValue("resultcalculatetext", null, rowIndex);
    }

    /**
     * The compiled expression and its formula JSON are cleared only when the display text is
     * emptied; setCurrentRowForCRFormula always writes all three together.
     */
    public void clearValueByCalculateText(Object newData, int rowIndex) {
        if (newData == null || "".equals(newData.toString())) {
            getModel().setValue("calculateexc", null, rowIndex);
            getModel().setValue("calculateexc_tag", null, rowIndex);
        }
    }

    public void clearValueByResultCalculateText(Object newData, int rowIndex) {
        if (newData == null || "".equals(newData.toString())) {
            getModel().setValue("resultcalculateexc", null, rowIndex);
            getModel().setValue("resultcalculateexc_tag", null, rowIndex);
        }
    }

    /**
     * Conditions "G" and "H" use no right-hand operand, so every right-side value of the row is
     * cleared.
     */
    public void clearValueByCondition(String newData, int rowIndex) {
        if ("G".equals(newData) || "H".equals(newData)) {
            getModel().setValue("entryrightentitytype", null, rowIndex);
            getModel().setValue("entryrightentity", null, rowIndex);
            getModel().setValue("entryrightfieldnumber", null, rowIndex);
            getModel().setValue("entryrightfieldname", null, rowIndex);
        }
    }

    /**
     * Switching the check type clears the data of the two other types; types B and C also drop the
     * check-object entity, which only type A uses. Any other value clears nothing.
     */
    public void clearValueByCheckType(String newData) {
        if ("A".equals(newData)) { // 切换为通过单据检查，需要清除SQL页签 和 使用java页签的信息
            clearSqlPageData();
            clearJavaPageData();
        } else if ("B".equals(newData)) {
            getModel().setValue("srcentity", null);
            clearEntityConfigPageData();// 切换为通过sql检查，需要清除通过实体配置检查 和 使用java页签的信息
            clearJavaPageData();
        } else if ("C".equals(newData)) {
            getModel().setValue("srcentity", null);
            clearEntityConfigPageData();// 切换为通过java实现检查，需要清除通过实体配置检查 和 通过sql检查的信息
            clearSqlPageData();
        }
    }

    /**
     * Range "A" drops the group-check rows. Range "B" drops the check object and the data of all
     * three check types, then rebuilds the result rows.
     */
    public void clearValueByChangeRange(String newData) {
        if ("A".equals(newData)) { // 切换为单个检查，需要清除分组检查数据
            clearGroupCheckPageData();
        } else if ("B".equals(newData)) { // 切换为分组检查，需要清除除分组检查外的页面数据
            getModel().setValue("srcentity", null);
            clearEntityConfigPageData();
            clearSqlPageData();
            clearJavaPageData();
            clearAndResetResultPageData();
        }
    }

    // 重置 通过实体配置页签相关信息
    private void clearEntityConfigPageData() {
        // Clears the filter, field-match and check-logic rows and refreshes their grids, then
        // deletes the check-parameter rows.
        getModel().deleteEntryData("filterentry");
        getModel().deleteEntryData("fieldmatchentry");
        getModel().deleteEntryData("checklogicentry");
        getView().updateView("filterentry");
        getView().updateView("fieldmatchentry");
        getView().updateView("checklogicentry");
        //清空参数信息
        getModel().deleteEntryData("checkparaentry");
    }

    // 重置 通过使用sql页签相关信息
    private void clearSqlPageData() {
        // Resets the SQL tab: empty SQL text and tag, timeout back to 600, direct display off and
        // no SQL parameter rows.
        getModel().setValue("txtsql", "");
        getModel().setValue("txtsql_tag", "");
        getModel().setValue("sqltimeout", 600); //默认600
        getModel().setValue("isdirshowresult", false);
        this.getModel().deleteEntryData("sqlcheckparaentry");

        // 清空代码编辑器内容
        CodeEdit codeSQLshow = this.getView().getControl("codesql");
        // The code editor's text is not a model field, so it is emptied on the control itself.
        codeSQLshow.setText("");
    }

    // 重置 通过java实现页签相关信息
    private void clearJavaPageData() {
        // Resets the Java tab: plugin class, filter rule and its stored values, and the plugin
        // parameter rows.
        getModel().setValue("javapluginclass", "");
        getModel().setValue("javafilterrule", "");
        getModel().setValue("javafilterrulevalue", "");
        getModel().setValue("javafilterrulevalue_tag", "");
        this.getModel().deleteEntryData("plugincheckparaentry");
    }

    // 重置 结果赋值页签相关信息
    private void clearAndResetResultPageData() {
        // Deletes every result row and then re-adds one per result-entity field; the re-add does
        // nothing when either the result entity or the main entity is unset.
        getModel().deleteEntryData("resultfieldentry");
        getView().updateView("resultfieldentry");
        // 默认增加默认字段
        initResultFieldEntryColumn();
    }

    // 重置 分组检查页签相关信息
    private void clearGroupCheckPageData() {
        // Clears the group-check rows and refreshes their grid.
        getModel().deleteEntryData("groupcheckentry");
        getView().updateView("groupcheckentry");
    }

    // 设置sql同步到单据
    private void setSqlCodeToModel() {
        // Copies the code editor's SQL into the model, only for type B. txtsql gets the form
        // produced by SqlParamUtils.getSimpleSql and txtsql_tag the raw text, which afterBindData
        // loads back into the editor. It runs before save, submit, optest and showdynsqlresult, so
        // those see the current editor text.
        if (!this.isCheckTypeB()) { // 若非编辑SQL，则不对SQL进行识别
            return;
        }
        //使用sql方式
        IDataModel model = this.getModel();
        CodeEdit codeSQLshow = this.getView().getControl("codesql");
        String sql = codeSQLshow.getText();
        model.setValue("txtsql", SqlParamUtils.getSimpleSql(sql));
        model.setValue("txtsql_tag", sql);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();

        //保存前，同步数据至单据
        if ("save".equals(key) || "submit".equals(key)) {
            this.setSqlCodeToModel();
        }

        // Both result-row operations need a main entity and a result entity; without either, the
        // operation is cancelled with a tip.
        if ("updateresultfieldentry".equals(key) || "showreserve".equals(key)) {
            String mainEntityNumber = this.getMainEntityNumber();
            if (StringUtils.isEmpty(mainEntityNumber)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("检查范围为空，不允许进行操作。", "ResourceCheckEditFormPlugin_01", APPPARAM, new Object[0]));
                return;
            }
            DynamicObject resultEntity = (DynamicObject) this.getModel().getValue("resultentitynumber");
            if (resultEntity == null) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("结果表实体标识为空，不允许进行操作。", "ResourceCheckEditFormPlugin_02", APPPARAM, new Object[0]));
                return;
            }

            // Works out the next reserve field the same way initResultReserveEntryColumn does and
            // cancels when the result entity has no such field. Every row whose field code
            // contains "reserve" adds one: with rows reserve1 and reserve2 the name becomes
            // "reserve3", while with no rows at all the name stays plain "reserve".
            if ("showreserve".equals(key) && resultEntity != null) {
                Map<String, IDataEntityProperty> allFields = ResourceCheckUtils.getEntityEntryFields((String) resultEntity.getPkValue(), "entryentity");
                DynamicObjectCollection coll = this.getModel().getEntryEntity("resultfieldentry");
                String reserveFieldName = "reserve";
                int index = 1;
                if (!coll.isEmpty()) {
                    for (DynamicObject dy : coll) {
                        String fieldNumber = dy.getString("resultfieldflag");
                        if (fieldNumber.contains(reserveFieldName)) {
                            index++;
                        }
                    }
                    reserveFieldName += index;
                }

                IDataEntityProperty iDataEntityProperty = allFields.get(reserveFieldName);
                int rowIndex = coll.size();
                if (iDataEntityProperty == null) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("预留字段已使用完，不能在显示预留字段。", "ResourceCheckEditFormPlugin_10", APPPARAM, new Object[0]));
                    return;
                }
            }

        }
        // Tests the current definition through ResourceCheckDataValidService; the returned map's
        // "result" boolean picks a success tip or the detail form showing its "msg".
        if ("optest".equals(key)) {
            setSqlCodeToModel();
            DynamicObject currentResouceCheck = getModel().getDataEntity(true);
            ResourceCheckDataValidService services = new ResourceCheckDataValidService();
            Map<String, Object> resultMap = services.checkData(currentResouceCheck, key, true);
            Boolean isValid = (Boolean) resultMap.get("result");
            if (!isValid) {
                this.openShowDetialForm(resultMap.get("msg").toString());
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("校验测试成功。", "ResourceCheckEditFormPlugin_04", APPPARAM, new Object[0]));
            }
        }
        // Shows the SQL result grid only for type B with direct display switched on; the SQL is
        // synced first so the grid uses the editor's current text.
        if ("showdynsqlresult".equals(key)) {
            setSqlCodeToModel();
            DynamicObject currentResouceCheck = getModel().getDataEntity(true);
            if (isCheckTypeB() && currentResouceCheck.getBoolean("isdirshowresult")) {
                SqlDirectShowGridPlugin.showSQLResultGrid(this, this.getView(), currentResouceCheck);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("只允许对检查方式为“SQL脚本”且直接展示结果为“是”的数据进行展示。", "ResourceCheckEditFormPlugin_09", APPPARAM, new Object[0]));
            }
        }

        // Adding a field-match row needs both entities, because afterAddRow copies them onto the
        // new row; a missing main entity is reported by getAndCheckMainObjectEntity itself.
        if ("newfieldmatchentry".equals(key) || "insertfieldmatchentry".equals(key)) {
            DynamicObject mainObject = getAndCheckMainObjectEntity();
            if (mainObject == null) {
                e.setCancel(true);
                return;
            }
            String srcEntityNumber = this.getSrcEntityNumber();
            if (StringUtils.isEmpty(srcEntityNumber)) {
                getView().showTipNotification(ResManager.loadKDString("未设置检查对象，不允许新增匹配维度分录。", "ResourceCheckEditFormPlugin_05", APPPARAM, new Object[0]));
                e.setCancel(true);
            }
        }

        // Opens a modal, single-select lookup list of msplan_sqlparam limited to enable "1" and
        // status "C", sized 960 by 680. No close callback is set, so nothing is written back here.
        if ("viewsqlparamlist".equals(key)) {
            ListFilterParameter listFilter = new ListFilterParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("status", "=", "C"));
            listFilter.setFilter(qFilter);
            ListShowParameter showParam = new ListShowParameter();
            showParam.setHasRight(true);
            showParam.setBillFormId("msplan_sqlparam");
            showParam.setLookUp(true);
            showParam.setFormId("bos_list");
            showParam.getListFilterParameter().setQFilters(null);
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            showParam.setShowFilter(false);
            showParam.setShowQuickFilter(true);
            showParam.setListFilterParameter(listFilter);
            showParam.setF7Style(0);
            StyleCss css = new StyleCss();
            css.setHeight("680");
            css.setWidth("960");
            showParam.getOpenStyle().setInlineStyleCss(css);
            showParam.setShowTitle(false);
            showParam.setMultiSelect(false);
            this.getView().showForm(showParam);
        }
    }

    /**
     * Shows a message modally in msplan_rc_detialshow, passed as the custom parameter "msgString";
     * closedCallBack has no branch for this callback id.
     */
    public void openShowDetialForm(String msg) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_rc_detialshow");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("msgString", msg);
        showParameter.setCloseCallBack(new CloseCallBack(this, "msplan_rc_detialshow"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Object sql = model.getValue("txtsql_tag");

        if (sql != null) {
            CodeEdit codeSQLshow = this.getView().getControl("codesql");
            codeSQLshow.setText(sql.toString());
            getView().updateView("codesql");
        }
        // checkHasResultData queries msplan_checkresult, so fields that results depend on become
        // read-only after the first result.
        getView().setEnable(!checkHasResultData(), "mainentity", "checkrange", "checktype", "onetype");
        String fieldType = "";
        String fieldAppId = "";
        // fieldappid carries an application number. When appid is empty, that number is looked up
        // in bos_devportal_bizapp, stored in appid and then cleared.
        if (getModel().getValue("fieldappid") != null) {
            fieldType = (String) getModel().getValue("fieldappid");
        }
        DynamicObject appidDyn = (DynamicObject) getModel().getValue("appid");
        if (appidDyn == null) {
            fieldAppId = fieldType;
            if (!StringUtils.isBlank(fieldType)) {
                DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", fieldAppId)});
                getModel().setValue("appid", app);
                getModel().setValue("fieldappid", "");
                // 设置应用后，应用所在行设置为未修改状态
                DynamicObject dy = getModel().getDataEntity(true);
                // Resets the business-changed bit at appid's property ordinal and the model's
                // changed flag, so filling appid alone does not count as a user edit.
                dy.getDataEntityState().setBizChanged(((IDataEntityProperty) dy.getDataEntityType().getProperties().get("appid")).getOrdinal(), false);
                getModel().setDataChanged(false);
            }
        }
        // A pk of 0 marks a record not yet saved; with no number from fieldappid, such a record
        // takes its application from the app id the form was opened with.
        Long pkvalue = (Long) getModel().getDataEntity().getPkValue();
        if (StringUtils.isBlank(fieldAppId) && pkvalue == 0) {
            DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", getView().getFormShowParameter().getAppId())});
            getModel().setValue("appid", app);
            // 设置应用后，应用所在行设置为未修改状态
            DynamicObject dy = getModel().getDataEntity(true);
            dy.getDataEntityState().setBizChanged(((IDataEntityProperty) dy.getDataEntityType().getProperties().get("appid")).getOrdinal(), false);
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("updateresultfieldentry".equals(key)) {
            initResultFieldEntryColumn();
        }
        if ("showreserve".equals(key)) {
            initResultReserveEntryColumn();
        }
        if ("audit".equals(key) && e.getOperationResult().isSuccess()) {
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Appends one reserve-field row. It counts existing reserve rows the same way as the
     * showreserve check, so the next free name is used, and it depends on that check having
     * cancelled when the result entity lacks the name.
     */
    private void initResultReserveEntryColumn() {
        DynamicObject resultEntity = (DynamicObject) this.getModel().getValue("resultentitynumber");
        String mainEntityNumber = this.getMainEntityNumber();
        if (resultEntity == null || StringUtils.isEmpty(mainEntityNumber))
            return;

        Map<String, IDataEntityProperty> allFields = ResourceCheckUtils.getEntityEntryFields((String) resultEntity.getPkValue(), "entryentity");
        DynamicObjectCollection coll = this.getModel().getEntryEntity("resultfieldentry");
        String reserveFieldName = "reserve";
        int index = 1;
        if (!coll.isEmpty()) {
            for (DynamicObject dy : coll) {
                String fieldNumber = dy.getString("resultfieldflag");
                if (fieldNumber.contains(reserveFieldName)) {
                    index++;
                }
            }
            reserveFieldName += index;
        }

        IDataEntityProperty iDataEntityProperty = allFields.get(reserveFieldName);
        // The row is created and filled in init mode, and the grid is refreshed after endInit so
        // the new row appears.
        this.getModel().beginInit();
        int rowIndex = coll.size();
        MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType((String) resultEntity.getPkValue());
        // The reserve field goes into a new row after the existing ones.
        buildRow(mainType, this.getModel().createNewEntryRow("resultfieldentry"), reserveFieldName, resultEntity);
        this.getView().updateView("resultfieldentry");
        this.getModel().endInit();
        this.getView().updateView("resultfieldentry");
    }


    /**
     * Lists result fields that are never added automatically: system columns plus reserve1 to
     * reserve10. Since initResultFieldEntryColumn also removes rows with these names, a reserve
     * row added through showreserve is dropped on the next rebuild.
     */
    public Set<String> getUnInitResultSysFields() {
        Set<String> fieldNumberSet = new HashSet<>(16);
        fieldNumberSet.add("id");
        fieldNumberSet.add("seq");
        fieldNumberSet.add("modifierfield");
        fieldNumberSet.add("modifydatefield");
        fieldNumberSet.add("datastatus");
        fieldNumberSet.add("reserve1");
        fieldNumberSet.add("reserve2");
        fieldNumberSet.add("reserve3");
        fieldNumberSet.add("reserve4");
        fieldNumberSet.add("reserve5");
        fieldNumberSet.add("reserve6");
        fieldNumberSet.add("reserve7");
        fieldNumberSet.add("reserve8");
        fieldNumberSet.add("reserve9");
        fieldNumberSet.add("reserve10");
        return fieldNumberSet;
    }

    // 结果赋值-明细页签字段信息
    public void initResultFieldEntryColumn() {
        // Syncs the result rows with the entryentity fields of the result entity. It removes rows
        // whose field no longer exists or is excluded, appends rows for missing fields, and
        // pre-maps fields that have a default source in the main entity.
        DynamicObject resultEntity = (DynamicObject) this.getModel().getValue("resultentitynumber");
        String mainEntityNumber = this.getMainEntityNumber();
        // 只提供检查范围作为来源表赋值
        if (resultEntity == null || StringUtils.isEmpty(mainEntityNumber))
            return;

        Map<String, IDataEntityProperty> allFields = ResourceCheckUtils.getEntityEntryFields((String) resultEntity.getPkValue(), "entryentity");
        // 不做初始化的字段
        Set<String> notInsertColumnSet = getUnInitResultSysFields();

        Set<String> existsFieldNumberSet = new HashSet<>(16);
        DynamicObjectCollection coll = this.getModel().getEntryEntity("resultfieldentry");
        if (!coll.isEmpty()) {
            Set<DynamicObject> removeSet = new HashSet<>(16);
            for (DynamicObject dy : coll) {
                String fieldNumber = dy.getString("resultfieldflag");
                // A row is removed if its field is missing from the result entity or is in the
                // excluded set; every other row keeps its settings.
                if (allFields.get(fieldNumber) == null || notInsertColumnSet.contains(fieldNumber)) {
                    removeSet.add(dy);
                } else
                    existsFieldNumberSet.add(fieldNumber);
            }
            if (!removeSet.isEmpty()) {
                for (DynamicObject dy : removeSet)
                    coll.remove(dy);
            }
        }

        // The added field codes come from getAddFieldNumberSet, which follows the iteration order
        // of allFields.
        List<String> addFields = getAddFieldNumberSet(existsFieldNumberSet, allFields, notInsertColumnSet);
        this.getModel().beginInit();
        if (addFields != null && !addFields.isEmpty()) {
            int rowIndex = coll.size();
            // New rows are appended after the kept ones, so filling starts at the old size; with 4
            // kept rows and 3 new fields, rows 4, 5 and 6 are filled.
            this.getModel().batchCreateNewEntryRow("resultfieldentry", addFields.size());
            // 初始化行
            MainEntityType mainType = (MainEntityType) EntityMetadataCache.getDataEntityType((String) resultEntity.getPkValue());
            for (String field : addFields) {
                buildRow(mainType, rowIndex, field, resultEntity);
                rowIndex++;
            }
        }

        this.getView().updateView("resultfieldentry");
        // The collection is fetched again so that the loop below also covers the rows just
        // created.
        coll = this.getModel().getEntryEntity("resultfieldentry");
        // Maps result field codes to main-entity source fields for the current id-set field. Each
        // mapped row becomes convert type "0", which isSrcFieldByConvertType treats as a direct
        // field copy, and its formula values are cleared.
        Map<String, String> defFieldTransMap = ExecUtils.getDefFieldTransferMap(mainEntityNumber, getIdSetTag());
        if (defFieldTransMap != null && !defFieldTransMap.isEmpty()) {
            for (DynamicObject dy : coll) {
                String fieldNumber = dy.getString("resultfieldflag");
                String fromField = defFieldTransMap.get(fieldNumber);
                if (!StringUtils.isEmpty(fromField)) {
                    dy.set("resultconverttype", "0");
                    dy.set("resultsrcfieldflag", fromField);
                    dy.set("resultsrcfieldname", ResourceCheckUtils.getFieldName(mainEntityNumber, fromField));
                    dy.set("resultcalculatetext", "");
                    dy.set("resultcalculateexc", "");
                    dy.set("resultcalculateexc_tag", "");
                }
            }
            // The rows were changed with set on the entities, so the entry cache is updated before
            // init mode ends.
            this.getModel().updateEntryCache(coll);
        }

        this.getModel().endInit();
        this.getView().updateView("resultfieldentry");
    }

    /**
     * Returns the id-set field code, or "id" when it is null or empty.
     */
    public String getIdSetTag() {
        Object data = getModel().getValue("idsetfieldtag");
        return data == null || StringUtils.isEmpty(data.toString()) ? "id" : data.toString();
    }

    /**
     * Returns, in allFields' key order, every field that has no row yet and is not excluded.
     */
    public List<String> getAddFieldNumberSet(Set<String> existsFieldNumberSet, Map<String, IDataEntityProperty> allFields, Set<String> notInsertColumnSet) {
        List<String> addList = new ArrayList<>(16);
        for (String field : allFields.keySet()) {
            if (existsFieldNumberSet.contains(field) || notInsertColumnSet.contains(field))
                continue;
            addList.add(field);
        }

        return addList;
    }

    /**
     * Fills one result row for a field of the result entity: the display name serves as both name
     * and shown name, the data type comes from BillFieldEntityHelper, and the main entity is the
     * default source entity. findProperty must find the field, since its display name is read
     * right away.
     */
    private void buildRow(MainEntityType dataEntityType, int rowIndex, String fieldNumber, DynamicObject resultEntity) {
        DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(fieldNumber);
        getModel().setValue("resultentityflag", resultEntity.getPkValue(), rowIndex);
        getModel().setValue("resultfieldflag", fieldNumber, rowIndex);
        LocaleString signName = findProperty.getDisplayName();
        getModel().setValue("resultfieldname", signName, rowIndex);
        getModel().setValue("resultfieldshowname", signName, rowIndex);
        String dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty);
        getModel().setValue("resultdatatype", dataType, rowIndex);
        getModel().setValue("resultsrcentityflag", this.getMainEntityNumber(), rowIndex);
    }

    @Override
    public void cellClick(CellClickEvent e) {
        String fieldKey = e.getFieldKey();
        int row = e.getRow();
        if ("filterrule".equals(fieldKey)) {
            DynamicObject entity = (DynamicObject) getModel().getValue("filterentity", row);
            if (entity != null) {
                Object filterds = getModel().getValue("filterrulevalue_tag", row);
                openFilterSetForm(row, "configfilterconditiondatacallback", entity.getString("number"), filterds);
            }
        }

        // 校验逻辑配置-过滤范围表
        if ("entryfilterrule".equals(fieldKey)) {
            DynamicObject entity = (DynamicObject) getModel().getValue("entryleftentity", row);
            // Check-logic rows of filter type "A" pick fields instead of a filter, so their filter
            // editor is not opened.
            if (entity != null && !isFilterTypeA(row)) {
                Object filterds = getModel().getValue("entryfiltervalue_tag", row);
                openFilterSetForm(row, "configchecklogicconditiondatacallback", entity.getString("number"), filterds);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent e) {

    }

    /**
     * Returns the check-range entity, or null after a tip asking the user to fill it first;
     * callers only need to stop on null.
     */
    public DynamicObject getAndCheckMainObjectEntity() {
        DynamicObject objectentity = (DynamicObject) this.getModel().getValue("mainentity");
        if (objectentity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写检查范围数据。", "ResourceCheckEditFormPlugin_03", APPPARAM, new Object[0]));
            return null;
        } else {
            return objectentity;
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp prop = e.getEntryProp();
        String key = prop.getName();
        if ("fieldmatchentry".equals(key)) {
            // If the main entity is missing, the tip is shown and null is written to the target
            // entity cell.
            DynamicObject mainObject = getAndCheckMainObjectEntity();
            DynamicObject srcObject = getSrcEntityObject();
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowData : rowDataEntities) {
                int row = rowData.getRowIndex();
                getModel().setValue("entrytargetentity", mainObject, row);
                getModel().setValue("entrysrcentity", srcObject, row);
                getView().updateView("entrytargetentity", row);
                getView().updateView("entrysrcentity", row);
            }
        }
        if ("groupcheckentry".equals(key)) {
            // Assumes the new group-check row is the last one; the max scan includes that row too.
            // With existing priorities 1 and 3, the new row gets 4, while a sole row keeps the
            // priority it has.
            int size = this.getModel().getEntryEntity("groupcheckentry").size();
            int itempriority = 0;
            if (size != 1) {
                for (int i = 0; i < size; i++) {
                    int olditempriority = (int) this.getModel().getValue("itempriority", i);
                    if (itempriority < olditempriority) {
                        itempriority = olditempriority;
                    }
                }

                this.getModel().setValue("itempriority", itempriority + 1, size - 1);
            }
        }
    }

    @Override
    public void click(EventObject event) {
        super.click(event);
        if (event == null) {
            return;
        }

        Object srcObj = event.getSource();
        Control srcC = (srcObj instanceof Control) ? (Control) srcObj : null;

        String srcKey = (srcC == null) ? null : srcC.getKey();
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }

        if (srcKey == null) {
            return;
        } else {
            String convertType;
            String entityNumber;
            int row;
            switch (srcKey) {
                case "javafilterrule":
                    DynamicObject objectentity = getAndCheckMainObjectEntity();
                    if (objectentity == null)
                        return;
                    Object filterds = this.getModel().getValue("javafilterrulevalue_tag");
                    // Row 0 is passed only because the filter form expects a row; the Java filter
                    // callback ignores the returned row.
                    openFilterSetForm(0, "javafilterconditiondatacallback", objectentity.getString("number"), filterds);
                    break;
                case "idsetfieldtag":
                    DynamicObject mainObjEntity = getAndCheckMainObjectEntity();
                    if (mainObjEntity != null) {
                        openSelectIdTagField(mainObjEntity.getString("number"));
                    }
                    break;
                case "targetfieldnumber":
                    this.openFieldSelect(srcKey, "fieldmatchentry");
                    break;
                case "srcfieldnumber":
                    this.openFieldSelect(srcKey, "fieldmatchentry");
                    break;
                // 校验逻辑配置-过滤范围分录
                case "entryleftfieldnumber":
                    this.openFieldSelect(srcKey, "checklogicentry");
                    break;
                case "entryrightfieldnumber":
                    this.openFieldSelect(srcKey, "checklogicentry");
                    break;
                case "resultsrcfieldflag":
                    this.openFieldSelect(srcKey, "resultfieldentry");
                    break;
                // Opens the formula editor only when the row's source entity is known and its
                // convert type is "1" or "4".
                case "calculatetext":
                    row = this.getModel().getEntryCurrentRowIndex("fieldmatchentry");
                    convertType = (String) this.getModel().getValue("converttype", row);
                    entityNumber = this.getEntityNumberByRow("entrysrcentity", row);
                    if (entityNumber != null && !"".equals(entityNumber) && ("1".equals(convertType) || "4".equals(convertType))) {
                        openCalBillFieldView(row, srcKey, entityNumber);
                    }
                    break;
                // Same rule for result rows, using the result convert type and the row's source
                // entity code.
                case "resultcalculatetext":
                    row = this.getModel().getEntryCurrentRowIndex("resultfieldentry");
                    convertType = (String) this.getModel().getValue("resultconverttype", row);
                    entityNumber = this.getEntityNumberByRow("resultsrcentityflag", row);
                    if (entityNumber != null && !"".equals(entityNumber) && ("1".equals(convertType) || "4".equals(convertType))) {
                        openCalBillFieldView(row, srcKey, entityNumber);
                    }
                    break;
                // Offers only main-entity fields that match the type of bizresultfieldnumber,
                // without the primary key.
                case "bizresultfieldname":
                    DynamicObject mainEntity = getAndCheckMainObjectEntity();
                    if (mainEntity != null) {
                        this.openBillFieldListWithTextProp((String) mainEntity.getPkValue(), srcKey);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the current filter, entity number, row and document status to msplan_data_filterset;
     * the callback id chooses which fields closedCallBack writes.
     */
    private void openFilterSetForm(int row, String customerParam, String entityNumber, Object filterds) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("msplan_data_filterset");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, customerParam));
        Map<String, Object> params = new HashMap<>(16);
        String status = (String) this.getModel().getValue("status");

        params.put("filter", filterds); // 已有的过滤条件
        params.put("number", entityNumber); // 对应单据标识
        params.put("row", row);
        params.put("status", status);
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }

    /**
     * Convert type "0" is the only type that takes a plain source field instead of a formula.
     */
    public boolean isSrcFieldByConvertType(String convertType) {
        return "0".equals(convertType);
    }

    /**
     * True when the row's filter type is "A", the type under which fields are picked rather than a
     * filter.
     */
    public boolean isFilterTypeA(int row) {
        String filterType = (String) getModel().getValue("entryfiltertype", row);
        return "A".equals(filterType);
    }

    // fieldNumber：要选择的字段，entryEntity父级需要赋值的分录名称
    public void openFieldSelect(String fieldNumber, String entryEntity) {
        int row = this.getModel().getEntryCurrentRowIndex(entryEntity);

        String entityNumber = null;
        if ("targetfieldnumber".equals(fieldNumber))
            entityNumber = this.getEntityNumberByRow("entrytargetentity", row);

        else if ("srcfieldnumber".equals(fieldNumber)) {
            entityNumber = this.getEntityNumberByRow("entrysrcentity", row);
            String converttype = (String) this.getModel().getValue("converttype", row);
            if (!isSrcFieldByConvertType(converttype))
                return;
        } //分录左侧对象
        else if ("entryleftfieldnumber".equals(fieldNumber))
            entityNumber = isFilterTypeA(row) ? this.getEntityNumberByRow("entryleftentity", row) : "";
            //分录右侧对象
        else if ("entryrightfieldnumber".equals(fieldNumber))
            entityNumber = isFilterTypeA(row) ? this.getEntityNumberByRow("entryrightentity", row) : "";
        else if ("resultsrcfieldflag".equals(fieldNumber)) {
            entityNumber = this.getEntityNumberByRow("resultsrcentityflag", row);
            String converttype = (String) this.getModel().getValue("resultconverttype", row);
            if (!isSrcFieldByConvertType(converttype))
                return;
        } else if ("bizresultfieldname".equals(fieldNumber)) {

        }

        if (entityNumber != null && !"".equals(entityNumber)) {
            openBillFieldList(entityNumber, entryEntity, fieldNumber);
        }
    }

    /**
     * Returns the entity code from a cell holding either a base-data object (its pk) or a plain
     * string; any other value, including null, gives null.
     */
    public String getEntityNumberByRow(String fieldKey, int row) {
        Object data = this.getModel().getValue(fieldKey, row);
        if (data instanceof DynamicObject)
            return (String) ((DynamicObject) data).getPkValue();
        if (data instanceof String) {
            return (String) data;
        }
        return null;
    }

    /**
     * Maps a picker or formula field key to the entry that holds it, so the callback can find that
     * entry's current row; unknown keys give "".
     */
    public String getEntryEntityByField(String fieldNumber) {
        String entryName = "";
        if ("targetfieldnumber".equals(fieldNumber) || "srcfieldnumber".equals(fieldNumber) || "calculatetext".equals(fieldNumber))
            entryName = "fieldmatchentry";
        if ("entryleftfieldnumber".equals(fieldNumber) || "entryrightfieldnumber".equals(fieldNumber))
            entryName = "checklogicentry";
        if ("resultsrcfieldflag".equals(fieldNumber) || "resultcalculatetext".equals(fieldNumber))
            entryName = "resultfieldentry";
        return entryName;
    }

    // 传入的目标字段、或来源字段 获取其字段名称，用于显示于界面
    public String getFieldNameByFieldNumber(String fieldNumber) {
        String fieldName = "";
        switch (fieldNumber) {
            case "targetfieldnumber":
                fieldName = "targetfieldname";
                break;
            case "srcfieldnumber":
                fieldName = "srcfieldname";
                break;
            case "entryleftfieldnumber":
                fieldName = "entryleftfieldname";
                break;
            case "entryrightfieldnumber":
                fieldName = "entryrightfieldname";
                break;
            case "resultsrcfieldflag":
                fieldName = "resultsrcfieldname";
                break;
        }
        return fieldName;
    }

    // 通过文本字段名称获取 公式明细字段（是否缓存、是否相应的执行脚本字段）
    public String getCalcExecFieldByText(String textFieldNumber, boolean isTag) {
        // textFieldNumber 通过点击事件的 fieldNumber 其内容为公式表达式、或参数内容描述（非编码）
        String fieldName = "";
        // isTag selects the field holding the formula JSON; otherwise the field holding the bare
        // expression. Unknown keys give "".
        switch (textFieldNumber) {
            case "calculatetext":
                fieldName = isTag ? "calculateexc_tag" : "calculateexc";
                break;
            case "resultcalculatetext":
                fieldName = isTag ? "resultcalculateexc_tag" : "resultcalculateexc";
                break;
        }
        return fieldName;
    }

    // fieldNumber:实体规则内对应的实体标识字段
    public String getEntityNumberFieldByFieldNumber(String fieldNumber) {
        String entityNumberField = "";
        // Pairs each field-code key with the row field that holds its entity; closedCallBack uses
        // it to read the entity on the current row.
        switch (fieldNumber) {
            case "targetfieldnumber":
                entityNumberField = "entrytargetentity";
                break;
            case "srcfieldnumber":
                entityNumberField = "entrysrcentity";
                break;
            // 校验逻辑配置-过滤范围页签
            case "entryleftfieldnumber":
                entityNumberField = "entryleftentity";
                break;
            case "entryrightfieldnumber":
                entityNumberField = "entryrightentity";
                break;
            case "resultsrcfieldflag":
                entityNumberField = "resultsrcentityflag";
                break;
        }

        return entityNumberField;
    }

    /**
     * Limits a filter description to its first 2000 characters; a 2500-character text keeps 2000,
     * and blank text is returned as is.
     */
    private String substring(String text) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(text))
            return text;
        else
            return text.length() > 2000 ? text.substring(0, 2000) : text;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        if ("javafilterconditiondatacallback".equals(actionId)) {
            // The returned map carries the filter JSON and entity number; the readable description
            // is stored, truncated, in the rule field and the raw JSON in the tag field.
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                String filter = (String) data.get("filter");
                String number = (String) data.get("number");
                String filterDesc = ResourceCheckUtils.translateJsonString(filter, number);
                this.getModel().setValue("javafilterrule",  substring(filterDesc));
                this.getModel().setValue("javafilterrulevalue_tag", filter);
            }
        }

        if ("configfilterconditiondatacallback".equals(actionId) || "configchecklogicconditiondatacallback".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            if (data != null) {
                String filter = (String) data.get("filter");
                String number = (String) data.get("number");
                // The row is the one sent out in openFilterSetForm, so the result lands on the row
                // that was clicked.
                int returnRow = (int) data.get("row");
                String filterDesc = ResourceCheckUtils.translateJsonString(filter, number);
                if ("configfilterconditiondatacallback".equals(actionId)) {
                    this.getModel().setValue("filterrule", substring(filterDesc), returnRow);
                    this.getModel().setValue("filterrulevalue_tag", filter, returnRow);
                } else {
                    this.getModel().setValue("entryfilterrule", substring(filterDesc), returnRow);
                    this.getModel().setValue("entryfiltervalue_tag", filter, returnRow);
                }
            }
        }

        // 回写目标字段、来源字段
        if ("targetfieldnumber".equals(actionId) || "srcfieldnumber".equals(actionId)
                || "entryleftfieldnumber".equals(actionId) || "entryrightfieldnumber".equals(actionId)
                || "resultsrcfieldflag".equals(actionId)) {
            // The returned value is a field key; the row is the entry's current row when the modal
            // closes, because openFieldSelect sent no row.
            Object returnData = event.getReturnData();
            if (returnData != null) {
                String fieldNumber = (String) returnData;
                // 根据分录当前行上的实体标识字段获取实体标识
                String entityField = getEntityNumberFieldByFieldNumber(actionId);
                int row = this.getModel().getEntryCurrentRowIndex(getEntryEntityByField(actionId));
                String entityNumber = getEntityNumberByRow(entityField, row);

                // The caption is looked up with the key as returned, before any entity prefix is
                // removed.
                String fieldCaption = ResourceCheckUtils.getFieldName(entityNumber, fieldNumber);

                String numberField = actionId;
                String nameField = getFieldNameByFieldNumber(actionId);
                String startStr = entityNumber + ".";
                // With entity "abc" and returned key "abc.qty", the stored code becomes "qty";
                // replace removes every occurrence of the prefix, not just the leading one.
                if (fieldNumber.startsWith(startStr))
                    fieldNumber = fieldNumber.replace(startStr, "");

                this.getModel().setValue(numberField, fieldNumber, row);
                this.getModel().setValue(nameField, fieldCaption, row);
            }
        }

        //结果字段赋值
        if ("bizresultfieldname".equals(actionId)) {
            // Stores the main-entity field caption in bizresultfieldname and the code, without any
            // entity prefix, in bizresultfieldnumber.
            Object returnData = event.getReturnData();
            if (returnData != null) {
                String fieldNumber = (String) returnData;
                String entityNumber = this.getMainEntityNumber();
                String fieldCaption = ResourceCheckUtils.getFieldName(entityNumber, fieldNumber);
                String startStr = entityNumber + ".";
                if (fieldNumber.startsWith(startStr))
                    fieldNumber = fieldNumber.replace(startStr, "");
                this.getModel().setValue("bizresultfieldname", fieldCaption);
                this.getModel().setValue("bizresultfieldnumber", fieldNumber);
            }
        }

        // 回写计算公式
        if ("calculatetext".equals(actionId) || "resultcalculatetext".equals(actionId)) {
            // A returned formula is applied only if it is a non-blank string and the row's convert
            // type is "1", "4" or "5".
            Object returnData = event.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex(getEntryEntityByField(actionId));
            if (returnData instanceof String && kd.bos.dataentity.utils.StringUtils.isNotBlank(returnData)) {
                String formulaJson = (String) returnData;
                String convertTypeField = "calculatetext".equals(actionId) ? "converttype" : "resultconverttype";
                String convertType = (String) this.getModel().getValue(convertTypeField, row);
                //写入相应的值
                if ("1".equals(convertType) || "4".equals(convertType) || "5".equals(convertType)) {
                    this.setCurrentRowForCRFormula(formulaJson, row, actionId);
                }
            }
        }

        //id字段回写到tag
        if ("idsetfieldtag".equals(actionId)) {
            // The entry selector returns a map whose "fieldnumber" becomes the new id-set field.
            Object returnData = event.getReturnData();
            if (returnData != null) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                String fieldNumber = (String) result.get("fieldnumber");
                this.getModel().setValue("idsetfieldtag", fieldNumber);
            }
        }
    }

    // 根据公式 对相应值进行赋值
    private void setCurrentRowForCRFormula(String formulaJson, int row, String fieldText) {
        // Stores the full formula JSON in the tag field, which openCalBillFieldView reads back to
        // reopen the editor, the expression in the execution field, and the readable description
        // in the visible text field.
        CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formulaJson, CRFormula.class);

        this.getModel().setValue(getCalcExecFieldByText(fieldText, true), formulaJson, row); // 保存标记数据
        this.getModel().setValue(getCalcExecFieldByText(fieldText, false), formula.getExpression(), row); // 保存基础表达式
        this.getModel().setValue(fieldText, formula.getExprDesc(), row); // 显示显示描述表达式
    }

    // 打开字段选择界面
    // @param entityNumber 单据标识
    // @param entryEntity 字段明细赋值内容所在的分录，如 fieldmatchentry
    private void openBillFieldList(String entityNumber, String entryEntity, String fieldNumber) {
        // Lists physical fields, primary key included, and opens the picker only when the entry
        // has a current row for the callback to write to.
        int row = this.getModel().getEntryCurrentRowIndex(entryEntity);
        MainEntityType billMainType = ResourceCheckUtils.getMainEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        if (row >= 0) {
            TreeNode srcBillNode = this.buildBillTreeNodes(parameter, "", true);
            String nodesJson = SerializationUtils.toJsonString(srcBillNode);
            this.showBillFieldForm(nodesJson, fieldNumber);
        }
    }

    /**
     * Without the primary key, and with the matched property set to bizresultfieldnumber, so the
     * tree holds only fields that can fill it.
     */
    private void openBillFieldListWithTextProp(String entityNumber, String fieldNumber) {
        MainEntityType billMainType = ResourceCheckUtils.getMainEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        parameter.setIncludePKField(false);
        parameter.setOnlyPhysicsField(true);
        parameter.setMatchedProperty(getTextProp());
        TreeNode srcBillNode = this.buildBillTreeNodes(parameter, "", false);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        this.showBillFieldForm(nodesJson, fieldNumber);
    }

    /**
     * The property descriptor of bizresultfieldnumber, used to match compatible fields.
     */
    private IDataEntityProperty getTextProp() {
        return getModel().getDataEntityType().findProperty("bizresultfieldnumber");
    }

    /**
     * Sends the serialized tree to msplan_billfieldselect; the custom parameter becomes the
     * callback id that closedCallBack routes on.
     */
    private void showBillFieldForm(String nodesJson, String customParam) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_billfieldselect");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, customParam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Turns the flat node list into a tree under a root named after the entity. The list is
     * indexed by id first, so parents can come in any order. A node whose parent id is not in the
     * list is attached to the root, and the rest go under their parent.
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String field, boolean isShowIdField) {
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = isShowIdField ? BillFieldEntityHelper.buildFldCalTreeNodes(parameter) : BillFieldEntityHelper.buildFldTreeNodes(parameter);
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        TreeNode parentNode;
        for (TreeNode node : fldNodes) {
            parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }

        return billNode;
    }

    // 获取页面缓存
    private String getPageCache(String cache) {
        // Reads a raw string from the page cache; null when the key was never stored.
        String json = getPageCache().get(cache);
        return json;
    }

    // 打开公式编辑页面
    private void openCalBillFieldView(int row, String fieldNumber, String srcEntityPk) {
        // The field tree is built once per source entity and kept in the page cache under the
        // prefixed key, so later openings only reuse the JSON. Both branches then reopen the
        // editor with the saved formula JSON, or with an empty CRFormula when none is saved.
        MainEntityType sourceMainType = ResourceCheckUtils.getMainEntityType(srcEntityPk);
        String cacheJs = CACHE_SRCBILL_CAL + "_" + srcEntityPk;
        String nodesJson = getPageCache(cacheJs);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(nodesJson)) {
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
            parameter.setIncludePKField(true);
            TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
            nodesJson = SerializationUtils.toJsonString(billTreeNode);
            getPageCache().put(cacheJs, nodesJson);

            // 获取保存的值
            String formula = (String) this.getModel().getValue(getCalcExecFieldByText(fieldNumber, true), row);
            if (StringUtils.isBlank(formula)) {
                //如果为空，则为其赋值
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
            this.showFormulaForm(formula, sourceMainType.getName(), nodesJson, fieldNumber);
        } else {
            // 获取保存的值
            String formula = (String) this.getModel().getValue(getCalcExecFieldByText(fieldNumber, true), row);
            if (StringUtils.isBlank(formula)) {
                CRFormula crFormula = new CRFormula();
                formula = SerializationUtils.toJsonString(crFormula);
            }
            this.showFormulaForm(formula, sourceMainType.getName(), nodesJson, fieldNumber);
        }
    }

    /**
     * Passes the formula, the entity name, the field tree and an XML list of the functions in
     * supportMethodReport; the callback id is the formula field key, which closedCallBack routes
     * on.
     */
    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FormId_Formula);
        showParameter.getCustomParams().put(CustParamKey_Formula, formulaJson);
        showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
        showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
        // 为结果校验添加方法供页面过滤
        String funcsXML = ResourceFieldHelper.getFuncsXML(this.supportMethodReport);
        showParameter.getCustomParams().put(CustParamKey_FunctionTypes, funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * A null pk means there can be no results yet; otherwise it checks for any msplan_checkresult
     * row whose resourcecheck is this record's pk.
     */
    private boolean checkHasResultData() {
        if (this.getModel().getDataEntity().getPkValue() == null) {
            return false;
        } else {
            Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
            QFilter qfilter = new QFilter("resourcecheck", "=", pkId);
            return QueryServiceHelper.exists("msplan_checkresult", new QFilter[]{qfilter});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object opname = getModel().getValue("opname");
        if (StringUtils.isBlank((String) opname)) {
            getModel().setValue("opname", ResManager.loadKDString("资源检查", "ResourceCheckEditFormPlugin_08", APPPARAM, new Object[0]));
        }
    }

    /**
     * Receives the main entity's number from the idsetfieldtag click, builds its entry-id list and
     * opens it modally with callback id idsetfieldtag; a null list opens nothing.
     */
    private void openSelectIdTagField(String entryEntity) {
        List<Map<String, Object>> list = ResourceCheckUtils.buildEntryIdList(entryEntity);
        if (list != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("list", list);
            params.put("formId", "msplan_rc_selectentry");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "idsetfieldtag"));
            getView().showForm(showParameter);
        }
    }

}
