/*
 * Form plugin for the adjustment-suggestion release configuration. It keeps the
 * field-configuration sub-entry consistent with the bill entities chosen in the relation entry,
 * and lets the user pick each field from a modal tree. A click on either field-name text box first
 * reaches beforeClick, which cancels the click when the related entity is empty. Otherwise click
 * builds a field tree from that entity's metadata and opens the selector, and closedCallBack
 * writes the chosen field's caption and key back onto the current sub-entry row. propertyChanged
 * clears or prefills the field columns when an entity changes, and afterBindData locks the form
 * for non-administrators.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 调整建议下达配置编辑插件：维护调整单据关系，并通过单据字段树为调整建议字段和变更单字段选择对应的单据属性。
 */
public class AdjustSuggestReleaseEdit extends AbstractBasePlugIn {
    // 调整建议字段
    private static final String ADJUST_SUG_FIELD_NAME = "adjustsugfieldname";
    /**
     * Holds the field key returned by the selector; the matching name column holds its readable
     * caption.
     */
    private static final String ADJUST_SUG_FIELD_SIGN = "adjustsugfieldsign";
    // 变更单字段
    private static final String CHANGE_BILL_FIELD_NAME = "changebillfieldname";
    /**
     * Key column for the change-bill side, filled together with its caption column.
     */
    private static final String CHANGE_BILL_FIELD_SIGN = "changebillfieldsign";
    /**
     * Entity field for the adjustment side. The same string is the entity source for the tree and
     * the close-callback action id for adjustment fields.
     */
    private static final String REL_CONFIG_BASE_DATA = "relconfigbasedata";
    //单据类型
    private static final String BILL_TYPE = "billtype";
    //变更单据
    private static final String CHANGE_BILL = "changebill";

    /**
     * Entity number compared against mrp_adjustsuggest to decide whether the default adjustment
     * fields are prefilled.
     */
    private static final String NUMBER = "number";
    //调整建议单
    private static final String MRP_ADJUST_SUGGEST = "mrp_adjustsuggest";
    //调整单据关系
    private static final String ENTRY_ENTITY = "entryentity";
    //调整字段配置
    private static final String SUB_ENTRY_ENTITY = "subentryentity";
    /**
     * Form id of the modal field selector opened by showBillFieldForm.
     */
    private static final String MSPLAN_BILL_FIELD_SELECT = "msplan_billfieldselect";
    /**
     * Custom-parameter key under which the serialized field tree is handed to the selector form.
     */
    private static final String TREE_NODES = "treenodes";
    private static final String APPLICATION_NAME = "mpscmm-msplan-formplugin";
    // 调整建议单默认填充的字段行数
    private static final int AUTO_FILL_ROWS = 3;

    /**
     * Adding this plugin as click listener on both text boxes is what routes their clicks to
     * beforeClick and click; the null checks skip a box missing from the layout.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit textEdit;
        if ((textEdit = (TextEdit) getControl(ADJUST_SUG_FIELD_NAME)) != null) {
            textEdit.addClickListener(this);
        }
        if ((textEdit = (TextEdit) getControl(CHANGE_BILL_FIELD_NAME)) != null) {
            textEdit.addClickListener(this);
        }
    }

    /**
     * 单据类型、变更单据或字段名称改变时，同步清空或填充调整字段配置。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.equals(key, BILL_TYPE)) {
            billTypeChanged();
        } else if (StringUtils.equals(key, CHANGE_BILL)) {
            changeBillChanged();
        } else if (StringUtils.equals(key, ADJUST_SUG_FIELD_NAME)) {
            adjustSugFieldNameChanged(e);
        } else if (StringUtils.equals(key, CHANGE_BILL_FIELD_NAME)) {
            changeBillFieldNameChanged(e);
        }
    }

    /**
     * 判断当前操作用户是否是管理员：
     * 1、 如是管理员可以进行维护，并开放所有UI设置，进行维护
     * 2、如非管理员，则不可以进行维护，隐藏所有维护设置，不可以进行编辑，只可以进行查看维护页面。
     */
    @Override
    public void afterBindData(EventObject e) {

        // The admin check uses the user bound to the current request context.
        RequestContext requestContext = RequestContext.get();
        // 获取当前操作的用户id
        long userId = requestContext.getCurrUserId();

        // 判断当前操作用户是否是管理员
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);

        if (!isAdmin) {
            // Non-administrators lose the edit toolbar buttons and the whole panel is disabled, so
            // the page becomes view-only.
            getView().setVisible(Boolean.FALSE, "bar_new", "bar_delete", "bar_save", "bar_disable", "bar_more");

            getView().setEnable(Boolean.FALSE, "flexpanelap");
        }
    }

    /**
     * 点击调整建议字段名称和变更单字段名称时，如对应的单据实体为空，则提示先填写单据实体。
     */
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (ADJUST_SUG_FIELD_NAME.equals(source.getKey())) {
            subEntryEntityHandler(evt, BILL_TYPE);
        } else if (CHANGE_BILL_FIELD_NAME.equals(source.getKey())) {
            subEntryEntityHandler(evt, CHANGE_BILL);
        }
    }

    /**
     * Checks the first selected row of the relation entry, or row 0 when nothing is selected. For
     * example, with selected indexes 2 and 4, index 2 is checked and the tip names row 3.
     * Cancelling the event keeps click from opening the selector.
     */
    private void subEntryEntityHandler(BeforeClickEvent evt, String billRelate) {
        EntryGrid entry = (EntryGrid)this.getControl(ENTRY_ENTITY);
        int selectRow = 0;
        if (entry.getSelectRows().length != 0) {
            selectRow = entry.getSelectRows()[0];
        }
        if (this.getModel().getValue(billRelate, selectRow) == null) {
            if (BILL_TYPE.equals(billRelate)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先填写“调整单据关系”第%s行“供应单据实体”。", "AdjustSuggestReleaseEdit_0", "mpscmm-msplan-formplugin"
                        , new Object[0]), selectRow + 1));
            } else if (CHANGE_BILL.equals(billRelate)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先填写“调整单据关系”第%s行“变更单实体”。", "AdjustSuggestReleaseEdit_1", "mpscmm-msplan-formplugin"
                        , new Object[0]), selectRow + 1));
            }
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();

        // The value passed on becomes the close-callback action id, which is how closedCallBack
        // knows which pair of columns to fill.
        if (ADJUST_SUG_FIELD_NAME.equals(fieldKey)) {
            openBillFieldList(REL_CONFIG_BASE_DATA);
        } else if (CHANGE_BILL_FIELD_NAME.equals(fieldKey)) {
            openBillFieldList(CHANGE_BILL);
        }
    }

    /**
     * 将字段选择界面返回的字段标识及其完整名称赋值到当前行上
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        //调整建议字段
        if (REL_CONFIG_BASE_DATA.equals(actionId) && returnData != null && !StringUtils.isBlank(returnData)) {
            setEntryEntityField((String)returnData, REL_CONFIG_BASE_DATA, ADJUST_SUG_FIELD_NAME, ADJUST_SUG_FIELD_SIGN);
        } else if (CHANGE_BILL.equals(actionId) && returnData != null && !StringUtils.isBlank(returnData)) {
            //变更单实体字段
            setEntryEntityField((String)returnData, CHANGE_BILL, CHANGE_BILL_FIELD_NAME, CHANGE_BILL_FIELD_SIGN);
        }
    }

    //设置返回的字段值
    private void setEntryEntityField(String fieldId, String baseDataSign, String fieldNameParam, String fieldSignParam) {
        //记录当前的行号
        int row = this.getModel().getEntryCurrentRowIndex(SUB_ENTRY_ENTITY);
        // 获取单据实体
        MainEntityType srcbillMainType = getMainEntityType(baseDataSign);
        // Scans every sub-entry row except the current one. Re-picking the same key on the same
        // row is allowed, but the same key already on another row shows an error and nothing is
        // written.
        DynamicObjectCollection coll = this.getModel().getEntryEntity(SUB_ENTRY_ENTITY);
        Iterator<DynamicObject> its = coll.iterator();
        int index = 0;
        boolean flag = true;
        while (its.hasNext()) {
            DynamicObject it = (DynamicObject)its.next();
            String fieldName = it.getString(fieldSignParam);
            // 当同一单据实体重复添加调整字段时
            if (index != row && fieldName.equals(fieldId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("已经配置了字段，不允许重复配置。", "AdjustSuggestReleaseEdit_2", "mpscmm-msplan-formplugin"
                        , new Object[0]));
                flag = false;
                break;
            }
            ++index;
        }
        if (flag) {
            // The caption is built from the entity metadata and the key. The name column gets the
            // caption and the sign column gets the key, both on the current row.
            String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(srcbillMainType, fieldId);
            this.getModel().setValue(fieldNameParam, fieldCaption, row);
            this.getModel().setValue(fieldSignParam, fieldId, row);
        }
    }

    /**
     * 单据类型发生改变时，如单据实体为调整建议单，则设置默认的
     * 调整建议字段名称和调整建议字段标识（不足三行时补足行数）：
     *
     *              数量                qty
     *          调整可用日期        adjustdate
     *          调整原因            adjustcause
     *
     * 否则清空调整建议字段名称和标识。
     */
    private void billTypeChanged() {
        // Reads the relconfigbasedata entity, not the changed property. Defaults are filled only
        // when its number is mrp_adjustsuggest; when it is empty or any other entity, both
        // adjustment columns are blanked on every row.
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(REL_CONFIG_BASE_DATA);
        if (dynamicObject == null || !MRP_ADJUST_SUGGEST.equals(dynamicObject.getString(NUMBER))) {
            IDataModel dataModel = this.getModel();
            int rowCount = dataModel.getEntryRowCount(SUB_ENTRY_ENTITY);
            if (rowCount > 0) {
                for (int i = 0; i < rowCount; ++i) {
                    dataModel.setValue(ADJUST_SUG_FIELD_NAME, "", i);
                    dataModel.setValue(ADJUST_SUG_FIELD_SIGN, "", i);
                }
            }
        } else {
            this.setAdjustSuggestFields();
        }
    }

    /**
     * Change-bill fields picked against the previous entity no longer apply, so both columns are
     * blanked on every row while the rows themselves are kept.
     */
    private void changeBillChanged() {
        IDataModel dataModel = this.getModel();
        int rowCount = dataModel.getEntryRowCount(SUB_ENTRY_ENTITY);
        for (int i = 0; i < rowCount; ++i) {
            dataModel.setValue(CHANGE_BILL_FIELD_NAME, "", i);
            dataModel.setValue(CHANGE_BILL_FIELD_SIGN, "", i);
        }
    }

    private void adjustSugFieldNameChanged(PropertyChangedArgs e) {
        // Only the first change in the set is inspected. Clearing the caption also clears the key
        // on the current row, so no key is left without its caption.
        if ("".equals(e.getChangeSet()[0].getNewValue())) {
            int index = this.getModel().getEntryCurrentRowIndex(SUB_ENTRY_ENTITY);
            this.getModel().setValue(ADJUST_SUG_FIELD_SIGN, "", index);
        }
    }

    //变更单字段名称被清空时，同时清空当前行的变更单字段标识。
    private void changeBillFieldNameChanged(PropertyChangedArgs e) {
        if ("".equals(e.getChangeSet()[0].getNewValue())) {
            int index = this.getModel().getEntryCurrentRowIndex(SUB_ENTRY_ENTITY);
            this.getModel().setValue(CHANGE_BILL_FIELD_SIGN, "", index);
        }
    }

    /**
     * Clears every row, then makes sure at least three rows exist. With one row, two are created;
     * with five rows, rows 3 and 4 stay blank. Rows 0 to 2 then get qty, adjustdate and
     * adjustcause with their captions.
     */
    private void setAdjustSuggestFields() {
        IDataModel dataModel = this.getModel();
        int rowCount = dataModel.getEntryRowCount(SUB_ENTRY_ENTITY);
        for (int i = 0; i < rowCount; ++i) {
            dataModel.setValue(ADJUST_SUG_FIELD_NAME, "", i);
            dataModel.setValue(ADJUST_SUG_FIELD_SIGN, "", i);
        }
        if (rowCount < AUTO_FILL_ROWS) {
            dataModel.batchCreateNewEntryRow(SUB_ENTRY_ENTITY, AUTO_FILL_ROWS - rowCount);
        }

        dataModel.setValue(ADJUST_SUG_FIELD_NAME, ResManager.loadKDString("单据头.数量", "AdjustSuggestReleaseEdit_3"
                , "mpscmm-msplan-formplugin", new Object[0]), 0);
        dataModel.setValue(ADJUST_SUG_FIELD_SIGN, "qty", 0);
        dataModel.setValue(ADJUST_SUG_FIELD_NAME, ResManager.loadKDString("单据头.调整可用日期", "AdjustSuggestReleaseEdit_4"
                , "mpscmm-msplan-formplugin", new Object[0]), 1);
        dataModel.setValue(ADJUST_SUG_FIELD_SIGN, "adjustdate", 1);
        dataModel.setValue(ADJUST_SUG_FIELD_NAME, ResManager.loadKDString("单据头.调整原因", "AdjustSuggestReleaseEdit_5"
                , "mpscmm-msplan-formplugin", new Object[0]), 2);
        dataModel.setValue(ADJUST_SUG_FIELD_SIGN, "adjustcause", 2);
    }

    //根据页面中单据实体的技术内码，获取实体的主实体元数据，进行字段属性操作
    private MainEntityType getMainEntityType(String entityname) {
        // The primary key of the chosen base-data object is used as the entity name for the
        // metadata lookup. Null is returned when the field is empty, and callers read that as
        // "entity not chosen".
        DynamicObject accEntity = (DynamicObject)this.getModel().getValue(entityname);
        if (accEntity != null) {
            Object billentityPkValue = accEntity.getPkValue();
            return MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
        } else {
            return null;
        }
    }

    /**
     * Builds and opens the field tree for the entity named by baseDataTag, anchored to the current
     * sub-entry row.
     */
    private void openBillFieldList(String baseDataTag) {
        int row = this.getModel().getEntryCurrentRowIndex(SUB_ENTRY_ENTITY);
        // 获取单据实体
        MainEntityType billMainType = getMainEntityType(baseDataTag);
        // Without the entity there is no field tree to build, so no selector opens.
        if (billMainType == null) {
            // Only the change-bill side shows a tip here; for the adjustment side the method
            // returns silently.
            if (CHANGE_BILL.equals(baseDataTag)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先填写“调整单据关系”第%s行“变更单实体”。", "AdjustSuggestReleaseEdit_1", "mpscmm-msplan-formplugin"
                        , new Object[0]), this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY) + 1));
            }
            return;
        }
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        // The tree offers the primary-key field and also non-physical fields.
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(false);
        // With no current sub-entry row (index -1), no selector opens.
        if (row >= 0) {
            if (StringUtils.equals(CHANGE_BILL, baseDataTag)) {
                // A change-bill field can be picked only after the adjustment field on the same
                // row is set. That field's property is looked up in the adjustment entity and
                // handed to the tree builder as the matched property.
                String adjustsugfieldsign = (String)this.getModel().getValue(ADJUST_SUG_FIELD_SIGN, row);
                if (!StringUtils.isBlank(adjustsugfieldsign)) {
                    MainEntityType destbillMainType = this.getMainEntityType(REL_CONFIG_BASE_DATA);
                    if (destbillMainType != null) {
                        // 字段标识带路径时只取最后一段
                        if (adjustsugfieldsign.contains(".")) {
                            // Keeps only the last dot-separated segment, so "entry.qty" becomes
                            // "qty" before the property lookup.
                            adjustsugfieldsign = (String)Arrays.stream(adjustsugfieldsign.split("[.]")).reduce((first, second) -> {
                                return second;
                            }).orElse("");
                        }

                        // findProperty may find nothing; the result is passed to the parameter as
                        // returned.
                        IDataEntityProperty property = destbillMainType.findProperty(adjustsugfieldsign);
                        parameter.setMatchedProperty(property);
                    }
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请先填写“调整字段配置”第%s行“调整建议字段名称”。", "AdjustSuggestReleaseEdit_6", "mpscmm-msplan-formplugin"
                            , new Object[0]), row + 1));
                    return;
                }
            }

            // 获取当前单据实体的节点信息，构建字段树
            TreeNode destBillNode = this.buildBillTreeNodes(parameter);
            // The tree travels to the selector as a JSON string in its custom parameters.
            String nodesJson = SerializationUtils.toJsonString(destBillNode);
            this.showBillFieldForm(nodesJson, baseDataTag);
        }
    }

    // 单据属性选择
    private void showBillFieldForm(String nodesJson, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MSPLAN_BILL_FIELD_SELECT);
        showParameter.getCustomParams().put(TREE_NODES, nodesJson);
        // The action id given here comes back in closedCallBack and selects the target columns.
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    // 构建单据树型节点
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        // The root node has an empty id and shows the entity name and display name. A first pass
        // indexes every field node by id; a second pass attaches each node to its parent, so a
        // child listed before its parent still finds it. A node whose parent id is not in the map
        // goes under the root, and its parent id is rewritten to the root's id.
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldTreeNodes(parameter);
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        Iterator<TreeNode> nodeIterator = fldNodes.iterator();

        TreeNode node;
        while(nodeIterator.hasNext()) {
            node = nodeIterator.next();
            nodeMap.put(node.getId(), node);
        }

        nodeIterator = fldNodes.iterator();

        while(nodeIterator.hasNext()) {
            node = nodeIterator.next();
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return billNode;
    }
}
