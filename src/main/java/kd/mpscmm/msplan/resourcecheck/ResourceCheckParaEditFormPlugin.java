/*
 * Edit plugin for resource check parameters, with four entries: checkparaentry, sqlcheckparaentry,
 * plugincheckparaentry and checkparaentrygroup. Clicking an entry's number button reads the entity
 * held in that entry's current row. It builds that entity's field tree plus a "useorg" node and
 * opens msplan_billfieldselect modally, using the button key as the callback action id.
 * closedCallBack maps the action id back to the entry and its entity, name and type fields, then
 * writes the chosen field into the current row. New rows get mainentity copied into their entity
 * field, and add-row operations are cancelled while mainentity is empty. The switch and if
 * mappings between button key, entry and fields must be kept in step whenever an entry is added.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

public class ResourceCheckParaEditFormPlugin extends AbstractBillPlugIn {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String APPPARAM = "mpscmm-msplan-formplugin";

    @Override
    public void registerListener(EventObject e) {
        // 注册按钮点击事件
        addClickListeners("checkparafieldnumber");
        // These keys also serve as callback action ids, so click, openFieldSelect and
        // closedCallBack all match on the same four strings.
        addClickListeners("checkparafieldsqlnumber");
        addClickListeners("checkparafieldjavanumber");
        addClickListeners("groupcheckparanumber");
    }

    @Override
    public void click(EventObject event) {
        super.click(event);
        if (event == null) {
            return;
        }
        Object srcObj = event.getSource();
        // A source that is not a Control leaves srcKey null, and the method returns without doing
        // anything.
        Control srcC = (srcObj instanceof Control) ? (Control)srcObj : null;
        String srcKey = srcC == null ? null : srcC.getKey();
        IFormView fv = getView();
        if (fv == null) {
            return;
        }
        if (srcKey == null) {
            return;
        }
        // Each button opens field selection for its own entry; any other key is ignored.
        switch (srcKey) {
            case "checkparafieldnumber":
                openFieldSelect(srcKey, "checkparaentry");
                break;
            case "checkparafieldsqlnumber":
                openFieldSelect(srcKey, "sqlcheckparaentry");
                break;
            case "checkparafieldjavanumber":
                openFieldSelect(srcKey, "plugincheckparaentry");
                break;
            case "groupcheckparanumber":
                openFieldSelect(srcKey, "checkparaentrygroup");
                break;
            default:
                break;
        }
    }

    public void openFieldSelect(String fieldNumber, String entryEntity) {
        // The current row of the entry decides which row's entity is read; an empty or missing
        // entity number stops the method before any form opens.
        int row = this.getModel().getEntryCurrentRowIndex(entryEntity);
        // 含查询的实体字段
        String entityNumber = null;
        if ("checkparafieldnumber".equals(fieldNumber)) {
            entityNumber = getEntityNumberByRow("checkparentrytargetentity", row);
        } else if ("checkparafieldsqlnumber".equals(fieldNumber)) {
            entityNumber = getEntityNumberByRow("checkparasqlentity", row);
        } else if ("checkparafieldjavanumber".equals(fieldNumber)) {
            entityNumber = getEntityNumberByRow("checkparajavaentity", row);
        } else if ("groupcheckparanumber".equals(fieldNumber)) {
            entityNumber = getEntityNumberByRow("groupcheckpara", row);
        }
        if (entityNumber == null || "".equals(entityNumber)) {
            return;
        }
        openBillFieldList(entityNumber, entryEntity, fieldNumber);
    }

    // 打开选择实体字段
    private void openBillFieldList(String entityNumber, String entryEntity, String fieldNumber) {
        // The current row is read again, and the field form opens only when it is 0 or more.
        int row = this.getModel().getEntryCurrentRowIndex(entryEntity);
        MainEntityType billMainType = ResourceCheckUtils.getMainEntityType(entityNumber);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        // Both options go to the tree builder: primary key fields are included and only physical
        // fields are listed.
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        if (row >= 0) {
            // isShowIdField true selects BillFieldEntityHelper.buildFldCalTreeNodes over
            // buildFldTreeNodes; outerKey is not read by the builder.
            TreeNode srcBillNode = buildBillTreeNodes(parameter, "", true);
            // The tree travels to the selection form as a JSON string in the "treenodes" custom
            // param.
            String nodesJson = SerializationUtils.toJsonString(srcBillNode);
            showBillFieldForm(nodesJson, fieldNumber);
        }
    }

    private void showBillFieldForm(String nodesJson, String custumparam) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_billfieldselect");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The button key becomes the action id, which closedCallBack uses to find the entry and
        // fields to fill.
        showParameter.setCloseCallBack(new CloseCallBack(this, custumparam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 构建树节点，并在末尾追加"使用组织"节点
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String outerKey , boolean isShowIdField) {
        MainEntityType mainType = parameter.getMainType();
        // The root node has id "", and every field node without a known parent is attached under
        // it.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = isShowIdField
            ? BillFieldEntityHelper.buildFldCalTreeNodes(parameter)
            : BillFieldEntityHelper.buildFldTreeNodes(parameter);
        // All nodes are indexed by id first, so a child listed before its parent still finds the
        // parent in the second pass.
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : fldNodes) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        // A synthetic "useorg" node is always added last; closedCallBack handles the returned
        // "useorg" separately and does not look it up as an entity field.
        TreeNode useOrgNode = new TreeNode("useorg", "useorg",
                ResManager.loadKDString("使用组织", "ResourceCheckParaEditFormPlugin_02", APPPARAM));
        useOrgNode.setParentid(billNode.getId());
        billNode.addChild(useOrgNode);
        return billNode;
    }

    // 根据行获取实体字段值
    public String getEntityNumberByRow(String fieldNumber, int row) {
        // A basedata value gives its primary key, cast to String, as the entity number, and a
        // plain string is returned as is. Null or any other type gives null.
        Object data = this.getModel().getValue(fieldNumber, row);
        if (data instanceof DynamicObject) {
            return (String)((DynamicObject)data).getPkValue();
        }
        if (data instanceof String) {
            return (String)data;
        }
        return null;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp prop = e.getEntryProp();
        String key = prop.getName();
        // Only the four parameter entries are prefilled; rows added to other entries are not
        // touched.
        if ("checkparaentry".equals(key) || "sqlcheckparaentry".equals(key) || "plugincheckparaentry".equals(key)
            || "checkparaentrygroup".equals(key)) {
            // 主实体 item：mainentity
            DynamicObject mainObject = getAndCheckMainObjectEntity();
            // 来源实体
            DynamicObject srcObject = (DynamicObject)this.getModel().getValue("srcentity");
            // Every added row, including each row of a batch insert, gets the main entity in its
            // own entity field.
            for (RowDataEntity rowData : e.getRowDataEntities()) {
                int row = rowData.getRowIndex();
                if ("checkparaentry".equals(key)) {
                    this.getModel().setValue("checkparentrytargetentity", mainObject, row);
                } else if ("sqlcheckparaentry".equals(key)) {
                    this.getModel().setValue("checkparasqlentity", mainObject, row);
                } else if ("plugincheckparaentry".equals(key)) {
                    this.getModel().setValue("checkparajavaentity", mainObject, row);
                } else if ("checkparaentrygroup".equals(key)) {
                    this.getModel().setValue("groupcheckpara", mainObject, row);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        // These add-row operations are cancelled before any row is added while mainentity is
        // empty, so afterAddRow normally sees a filled main entity.
        if ("newcheckpara1entry".equals(key) || "newentryparasql".equals(key) || "newentryparajava".equals(key)
            || "newentry4".equals(key)) {
            DynamicObject mainObject = getAndCheckMainObjectEntity();
            if (mainObject == null) {
                e.setCancel(true);
                return;
            }
        }
    }

    /**
     * Returns mainentity, or shows a tip and returns null when it is empty; callers decide whether
     * to cancel.
     */
    public DynamicObject getAndCheckMainObjectEntity() {

        DynamicObject objectentity = (DynamicObject)this.getModel().getValue("mainentity");
        if (objectentity == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先填写检查范围数据。", "ResourceCheckParaEditFormPlugin_01", APPPARAM));
            return null;
        }
        return objectentity;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only action ids set by showBillFieldForm are handled.
        if ("checkparafieldnumber".equals(actionId) || "checkparafieldsqlnumber".equals(actionId)
            || "checkparafieldjavanumber".equals(actionId) || "groupcheckparanumber".equals(actionId)) {
            // 接收一个字段、或组织
            Object returnData = event.getReturnData();
            // Null return data means nothing was chosen, and the row stays unchanged.
            if (returnData == null) {
                return;
            }
            String fieldNumber = (String)returnData;
            String entityField = getEntityNumberFieldByFieldNumber(actionId);
            // The target is the entry's current row when the dialog closes, not the row stored
            // when it opened.
            int row = this.getModel().getEntryCurrentRowIndex(getEntryEntityByField(actionId));
            String entityNumber = getEntityNumberByRow(entityField, row);
            String numberField = actionId;
            String nameField = getFieldNameByFieldNumber(actionId);
            String typeField = getFieldTypeByFieldNumber(actionId);
            // The "useorg" choice writes number "useorg", the localized name and type "U", and
            // returns before any entity field lookup.
            if ("useorg".equals(fieldNumber)) {
                this.getModel().setValue(numberField, "useorg", row);
                this.getModel().setValue(nameField, ResManager.loadKDString("使用组织",
                    "ResourceCheckParaEditFormPlugin_02", APPPARAM), row);
                this.getModel().setValue(typeField, "U", row);
                return;
            }
            // An entity prefix is stripped from the returned field number; for example, entity
            // "ent" with returned "ent.qty" stores "qty".
            String startStr = entityNumber + ".";
            if (fieldNumber.startsWith(startStr)) {
                fieldNumber = fieldNumber.replace(startStr, "");
            }
            // The caption comes from ResourceCheckUtils.getFieldName and the type from
            // ResourceCheckParaUtils.getDetailedControlType, both keyed by entity and field
            // number.
            String fieldCaption = ResourceCheckUtils.getFieldName(entityNumber, fieldNumber);
            this.getModel().setValue(numberField, fieldNumber, row);
            this.getModel().setValue(nameField, fieldCaption, row);
            String type = ResourceCheckParaUtils.getDetailedControlType(entityNumber, fieldNumber);
            this.getModel().setValue(typeField, type, row);
        }
    }

    // 拿到标签字段对应的类型字段
    // checkparafieldnumber --> checkparafieldtype
    private String getFieldTypeByFieldNumber(String fieldNumber) {
        // An unknown key returns "", like the other mapping methods.
        String fieldName = "";
        switch (fieldNumber) {
            case "checkparafieldnumber":
                fieldName = "checkparafieldtype";
                break;
            case "checkparafieldsqlnumber":
                fieldName = "checkparasqlfieldtype";
                break;
            case "checkparafieldjavanumber":
                fieldName = "checkparajavafieldtype";
                break;
            case "groupcheckparanumber":
                fieldName = "groupcheckparafieldtype";
                break;
            default:
                break;
        }
        return fieldName;
    }

    // 实体字段
    public String getEntityNumberFieldByFieldNumber(String fieldNumber) {
        // Maps a button key to the row field that holds the entity whose fields are listed,
        // matching the fields read in openFieldSelect.
        String entityNumberField = "";
        switch (fieldNumber) {
            case "checkparafieldnumber":
                entityNumberField = "checkparentrytargetentity";
                break;
            case "checkparafieldsqlnumber":
                entityNumberField = "checkparasqlentity";
                break;
            case "checkparafieldjavanumber":
                entityNumberField = "checkparajavaentity";
                break;
            case "groupcheckparanumber":
                entityNumberField = "groupcheckpara";
                break;
            default:
                break;
        }
        return entityNumberField;
    }

    // 根据字段编码返回表体
    public String getEntryEntityByField(String fieldNumber) {
        // Maps a button key to its entry so the current row can be found in closedCallBack; an
        // unknown key gives "".
        String entryName = "";
        if ("checkparafieldnumber".equals(fieldNumber)) {
            entryName = "checkparaentry";
        } else if ("checkparafieldsqlnumber".equals(fieldNumber)) {
            entryName = "sqlcheckparaentry";
        } else if ("checkparafieldjavanumber".equals(fieldNumber)) {
            entryName = "plugincheckparaentry";
        } else if ("groupcheckparanumber".equals(fieldNumber)) {
            entryName = "checkparaentrygroup";
        }
        return entryName;
    }

    // 拿到标签字段对应的名称字段
    // checkparafieldnumber --> checkparafieldname
    public String getFieldNameByFieldNumber(String fieldNumber) {
        // Maps a button key to the field that receives the chosen field's caption.
        String fieldName = "";
        switch (fieldNumber) {
            case "checkparafieldnumber":
                fieldName = "checkparafieldname";
                break;
            case "checkparafieldsqlnumber":
                fieldName = "checkparasqlfieldname";
                break;
            case "checkparafieldjavanumber":
                fieldName = "checkparakjavafieldname";
                break;
            case "groupcheckparanumber":
                fieldName = "groupcheckparaname";
                break;
            default:
                break;
        }
        return fieldName;
    }

    // 拿到标签字段value对应的名称bak字段-field
    // checkparafieldnumber --> checkparafieldname_bak
    private String getFieldBakByFieldNumber(String fieldNumber) {
        // Maps a button key to a backup value field, returning "" for any other key.
        switch (fieldNumber) {
            case "checkparafieldnumber":
                return "checkparafieldname_bak";
            case "checkparafieldsqlnumber":
                return "checkparasqlfieldvalue";
            case "checkparafieldjavanumber":
                return "checkparajavfieldvalue";
            case "groupcheckparanumber":
                return "grocheckparaname_bak";
            default:
                return "";
        }
    }

}
