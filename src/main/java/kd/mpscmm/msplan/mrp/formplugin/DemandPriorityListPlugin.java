/*
 * Maintains demand-priority rows for one priority type, grouped under a tree of priority groups.
 * Choosing a type rebuilds the entry grid's columns from that type's element definitions and
 * reloads the group tree. Clicking a tree node loads that group's rows from the per-type table
 * T_MRP_<typeId> straight into the grid. After a successful framework save, saveData checks
 * changed rows for overlapping ranges, then deletes and re-inserts them in one transaction,
 * together with ids of rows removed from the grid. The page cache holds the serialized tree, the
 * last focused node, pending deleted ids and the column definitions, and confirm dialogs guard
 * switching, refreshing and exiting while the model has unsaved changes.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.common.page.BaseDataElement;
import kd.mpscmm.common.page.ComboElement;
import kd.mpscmm.common.page.DecimalElement;
import kd.mpscmm.common.page.Element;
import kd.mpscmm.common.page.EntryElement;
import kd.mpscmm.common.page.IntegerElement;
import kd.mpscmm.common.page.LongElement;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * 计划管理-需求优先级
 */
public class DemandPriorityListPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener,
        TreeNodeClickListener, BeforeF7SelectListener, SearchEnterListener {

    /** 实体标识 **/
    private static final String ENTRYENTITY = "entryentity";
    /** 页面控件*/
    private static final String TYPE = "prioritytype";
    /**
     * Model key for the primary key of the selected priority type; callers cast it to long, and a
     * value of 0 is treated as no type selected.
     */
    private static final String TYPE_ID = "prioritytype_id";
    /**
     * Entity holding priority type definitions; its entryentity rows, read in seq order, define
     * the dynamic columns and the table's column set.
     */
    private static final String TYPE_ENTITY = "mrp_priority_type";
    /** 组织**/
    private static final String DEMANDORG = "demandorg";
    /** 需求 优先级分组实体标识 **/
    private static final String DEMAND_GROUP = "mrp_demandpriority_group";
    /** 需求 优先级实体标识 **/
    private static final String DEMAND = "mrp_demandpriority";
    /**
     * Primary key property name, used both for queries and for the entry rows' own id.
     */
    private static final String ID = "id";
    /** 自定义参数 **/
    private static final String CUSTOM_PRIORITY_ID = "priority_id";
    /** 树形控件**/
    private static final String TREE_VIEW = "treeview";
    /** 名称 **/
    private static final String NAME = "name";
    /** 上级 **/
    private static final String PARENT = "parent";

    /** 回调 action **/
    private static final String CALLBACK_GROUPADD = "group_add";
    /**
     * Close-callback id for the group edit form; closedCallBack rebuilds the tree for this id and
     * for CALLBACK_GROUPADD alike.
     */
    private static final String CALLBACK_GROUPEDIT = "group_bar_edit";

    /** confirm回调 action **/
    private static final String CONFIRM_DELETE = "group_bar_del";

    /** 业务操作 **/
    private static final String OPERATE = "operate";
    /** 优先级分组 权重**/
    private static final String WEIGHT = "weight";
    /** 分组id**/
    private static final String GROUPID = "groupid";
    /**
     * Confirm callback ids dispatched in confirmCallBack: tree switch, refresh and exit while
     * changes are unsaved.
     */
    private static final String Confirm_TreeNode = "isTreeNodeexists";
    private static final String Confirm_Refresh = "isRefresh";
    private static final String Confirm_Exist = "isexists";

    /**缓存数据**/
    private static final String CACHE_PRENODE = "previousnode";
    /**
     * Page-cache key for a base64-serialized List<Long> of ids of stored rows removed from the
     * grid; saveData deletes them and then clears the key.
     */
    private static final String CACHE_DELROWS = "delete_rows";
    /**
     * Page-cache key for the base64-serialized root TreeNode, so search and delTreeNode can work
     * on the tree without querying the groups again.
     */
    private static final String CACHE_ROOT = "cache_root_tree";

    /**
     * Toolbar item key handled in itemClick.
     */
    private static final String REFRESH = "refresh";

    /**
     * Registers the entry grid key as a custom control; onGetControl supplies control objects for
     * it and for its dynamic columns from the cached EntryElement.
     */
    @Override
    public void initialize() {
        this.getView().addCustomControls(new String[]{ENTRYENTITY});
    }

    /**
     * 新增分录行
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        // New rows take the focused group's id and weight; with no focus or the "all" root they
        // stay unset, and beforeDoOperation already cancels new rows at the root.
        String treeNodeId = getCurrentTreeNodeId(this.getControl(TREE_VIEW));
        // 根节点下新增
        if(treeNodeId == null || treeNodeId.equals("all")){
            return;
        }

        // Tree node ids other than "all" are group primary keys as strings, because
        // genRootChildren builds them from each group's id.
        long grpId = Long.parseLong(treeNodeId);
        // Weight is read once from the cached group record and written to every row added in this
        // event.
        Object weight = getWeightByGrpId(grpId);
        IDataModel model = getModel();
        for (RowDataEntity entity : e.getRowDataEntities()) {
            int rowIndex = entity.getRowIndex();
            model.setValue(GROUPID,grpId,rowIndex);
            model.setValue(WEIGHT,weight,rowIndex);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        //需求优先级
        BasedataEdit priorityEdit = this.getControl(TYPE);
        // Both F7 fields are filtered in beforeF7Select: the type list by demand org, the org list
        // by plan-view orgs and permissions.
        priorityEdit.addBeforeF7SelectListener(this);
        //需求组织
        BasedataEdit demandorgEdit = this.getControl(DEMANDORG);
        demandorgEdit.addBeforeF7SelectListener(this);

        // Enter in the search box runs search over the cached tree.
        Search search = (Search)this.getView().getControl("searchap");
        search.addEnterListener(this);

        // treeView 点击事件
        TreeView tree = this.getView().getControl(TREE_VIEW);
        tree.addTreeNodeClickListener(this);
        // Buttons for adding, editing and deleting group nodes, all dispatched by key in click.
        addClickListeners(new String[]{"btnnew","btnedit","btndel"});
        // Toolbar items such as refresh and exit are dispatched in itemClick.
        addItemClickListeners(new String[]{"toolbarap","bartool"});
    }

    /**
     * Shows an OK/Cancel confirm whose buttons are relabeled for returning to editing or switching
     * anyway; confirmCallBack handles the answer under Confirm_TreeNode.
     */
    public void showConfirmTreeNodes() {
        // Text and button labels come from the localized resource store by key.
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接进行树形节点的切换？若不保存，将丢失这些更改。","DemandPriorityListPlugin_67","mmc-mrp-formplugin");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(Confirm_TreeNode, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","DemandPriorityListPlugin_100","mmc-mrp-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接切换","DemandPriorityListPlugin_101","mmc-mrp-formplugin"));
        getView().showConfirm(msg,"", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }
    /**
     * Unsaved changes stop the switch: the confirm is shown and the grid keeps its old rows until
     * the user agrees, after which clickTreeRoot re-fires this handler.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        boolean dataChanged = getModel().getDataChanged();
        if(dataChanged){
            showConfirmTreeNodes();
            return;
        }
        // Without a type there are no columns or table to read, so the click only shows a tip.
        long value = (long)getModel().getValue(TYPE_ID);
        if(value == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择优先级类型。","DemandPriorityListPlugin_68","mmc-mrp-formplugin"));
            return;
        }
        // 清空分录数据
        clearEntryData();
        // 设置分录数据
        setEntryRowData(value,getCurrentTreeNodeId(this.getControl(TREE_VIEW)));
        // 手动修改DataChanged
        clearDataChanged();
        // 记录当前节点
        putCache(CACHE_PRENODE,getCurrentTreeNodeId(getControl(TREE_VIEW)));
    }

    /**
     * Rows created or deleted by code also mark the model changed; resetting the flag keeps later
     * getDataChanged checks limited to user edits.
     */
    private void clearDataChanged() {
        getModel().setDataChanged(false);
    }

    /**
     * Page-cache values are strings, so lists, trees and elements are stored as base64-serialized
     * objects; a null value clears the entry.
     */
    private void putCache(String key,String value){
        getPageCache().put(key,value);
    }

    /**
     * Returns null when the key was never set or was cleared.
     */
    private String getCache(String key){
        return this.getPageCache().get(key);
    }

    /**
     * Deletes rows 0 to n-1 in one call. An empty grid passes an empty array. Rows waiting to be
     * deleted at the next save are dropped with the grid they were deleted from.
     */
    private void clearEntryData() {
        putCache(CACHE_DELROWS,null);
        IDataModel model = getModel();
        // 清空分录数据
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        int rowCount = entryEntity.getRowCount();
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        model.deleteEntryRows(ENTRYENTITY,rows);
    }

    /**
     * Only Vector controls are handled; each branch checks the function permission for the
     * demand-priority group entity before acting.
     */
    @Override
    public void click(EventObject e) {
        if(e.getSource() instanceof Vector){
            Vector vec = (Vector)e.getSource();
            String key = vec.getKey();
            //新建分组节点
            if("btnnew".equals(key)){
                // Permission is checked for the current user in the selected demand org, or the
                // login org when none is chosen; a result of 0 means no right.
                RequestContext request = RequestContext.get();
                // Passing the check opens the group form in add mode under the focused node.
                int flag = PermissionServiceHelper.checkPermission(request.getCurrUserId(), getDemandOrgId(), getView().getFormShowParameter().getAppId(), DEMAND_GROUP, "47156aff000000ac");
                if(flag == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("您没有业务对象【需求优先级组】的【新增】操作的功能权限。","DemandPriorityListPlugin_69","mmc-mrp-formplugin"));
                    return;
                }
                //点击新增按钮弹框
                addNewTree();
            }else if("btnedit".equals(key)) {
                // Same check as for adding, with the permission item for editing.
                RequestContext request = RequestContext.get();
                int flag = PermissionServiceHelper.checkPermission(request.getCurrUserId(), getDemandOrgId(), getView().getFormShowParameter().getAppId(), DEMAND_GROUP, "4715a0df000000ac");
                if(flag == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("您没有业务对象【需求优先级组】的【修改】操作的功能权限。","DemandPriorityListPlugin_70","mmc-mrp-formplugin"));
                    return;
                }
                // May be null or "all"; checkTreeNode rejects both before the edit form opens.
                String id = getCurrentTreeNodeId(getControl(TREE_VIEW));
                // 校验一下树节点
                if(checkTreeNode(id,false,getView(),getModel())){
                    //编辑分组节点，弹框
                    editGroupNode(id,this.getControl(TREE_VIEW),getView(),getModel());
                }

            } else if("btndel".equals(key)) {
                RequestContext request = RequestContext.get();
                // Same check as above, with the permission item for deleting.
                int flag = PermissionServiceHelper.checkPermission(request.getCurrUserId(), getDemandOrgId(), getView().getFormShowParameter().getAppId(), DEMAND_GROUP, "4715e1f1000000ac");
                if(flag == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("您没有业务对象【需求优先级组】的【删除】操作的功能权限。","DemandPriorityListPlugin_71","mmc-mrp-formplugin"));
                    return;
                }
                String id = getCurrentTreeNodeId(getControl(TREE_VIEW));
                // With flag true, checkTreeNode also refuses a group that still has rows in the
                // type's table.
                if(checkTreeNode(id,true,getView(),getModel())){
                    //删除分组节点，并且删除数据
                    deleteTreeNode(id,getView());
                }
            }
        }
    }

    /**
     * Queries only the name; returns null when no group with this id exists. The id must be
     * numeric, so "all" must be filtered out before calling.
     */
    public DynamicObject getDemandGroupByTreeNodeId(String treeNodeId) {
        QFilter qfilter = new QFilter(ID, "=",Long.valueOf(treeNodeId));
        return QueryServiceHelper.queryOne(DEMAND_GROUP, NAME, new QFilter[]{qfilter});
    }

    /**
     * Only asks for confirmation; the actual deletion runs from confirmCallBack under
     * CONFIRM_DELETE, using the node focused when the dialog closes.
     */
    public void deleteTreeNode(String id,IFormView view) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_DELETE, this);
        DynamicObject demand = getDemandGroupByTreeNodeId(id);
        if(demand == null){
            view.showTipNotification(ResManager.loadKDString("选中的数据已删除，请刷新左树。","DemandPriorityListPlugin_72","mmc-mrp-formplugin"));
            return;
        }
        // The group name is inserted into the localized message through its %s placeholder.
        String strs = String.format(ResManager.loadKDString("您确认删除需求优先级分组[%s]吗？" , "DemandPriorityListPlugin_26", "mmc-mrp-formplugin"),demand.getString(NAME));
        view.showConfirm(strs, MessageBoxOptions.YesNo, confirmCallBacks);
    }

    /**
     * Removes the node from the tree control and from the cached tree; if its parent is left
     * without children, that parent becomes a leaf and is refreshed in the control.
     */
    public void delTreeNode(String nodeId) {
        TreeView tree = getControl(TREE_VIEW);
        tree.deleteNode(nodeId);
        String cache = getCache(CACHE_ROOT);
        if(cache == null){
            return;
        }
        // Receives the node whose child list became empty during the walk, if any.
        RefObject<TreeNode> ref = new RefObject<>();
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(cache);
        // The root has no iterator and always continues; the matching node is removed through its
        // parent's iterator and FALSE stops the walk below it.
        dfs(null,root,(iter,n) -> {
            if(iter == null){
                return Boolean.TRUE;
            }
            if(n.getId().equals(nodeId)){
                iter.remove();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        },ref);
        // The pruned tree is written back so search and later deletions see the current state.
        putCache(CACHE_ROOT,SerializationUtils.serializeToBase64(root));
        if(ref.argvalue != null){
            tree.updateNode(ref.argvalue);
        }
    }

    /**
     * The table name is built from the type id; "top 1" stops at the first match, so the result is
     * true as soon as any row has this group id.
     */
    private boolean isExistDataByGroup(long id, String groupid){
        String checkSql = "select top 1 fid from t_mrp_" + id + " where fgroupid = ? ";
        try (DataSet checkset = DB.queryDataSet(DemandPriorityListPlugin.class.getName(), new DBRoute("scm"), checkSql, new Object[]{groupid})) {
            return checkset.hasNext();
        }
    }

    /**
     * Refuses when any group names this node as parent; otherwise deletes the group record, then
     * its rows in T_MRP_<typeId>, then updates the tree and empties the grid.
     */
    public void confirmDeleteTreeNode(String currentTreeNodeId) {
        long pid = (long)getModel().getValue(TYPE_ID);
        // Child groups are found through the parent field, so only direct children are checked;
        // one is enough to block the deletion.
        QFilter qfilter = new QFilter(PARENT, "=",Long.valueOf(currentTreeNodeId));
        DynamicObjectCollection demandColl = QueryServiceHelper.query(DEMAND_GROUP, ID, new QFilter[]{qfilter});
        if(!demandColl.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("系统检测到当前需求优先级分组节点存在下级节点，此处不允许直接删除。","DemandPriorityListPlugin_73","mmc-mrp-formplugin"));

        }else{
            QFilter filter = new QFilter(ID,"=",Long.valueOf(currentTreeNodeId));
            DeleteServiceHelper.delete(DEMAND_GROUP,new QFilter[] {filter});
            // 删除对应数据
            DB.execute(new DBRoute("scm"),"delete T_MRP_" + pid + " where fgroupid = ?", new Object[]{currentTreeNodeId});
            // 刷新左树
            delTreeNode(currentTreeNodeId);
            // The grid is emptied after this notice, dropping any rows of the deleted group still
            // shown.
            this.getView().showSuccessNotification(ResManager.loadKDString("删除分组节点成功。","DemandPriorityListPlugin_74","mmc-mrp-formplugin"));
            // 清空列表
            clearEntryData();
            // 手动修改DataChanged
            clearDataChanged();
        }
    }

    /**
     * The focused node id is read when the dialog closes, so every branch acts on the node the
     * user selected.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String currentTreeNodeId = getCurrentTreeNodeId(this.getControl(TREE_VIEW));
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId){
            // Only an explicit Yes deletes; any other answer leaves the group untouched.
            case CONFIRM_DELETE:
                if(result == MessageBoxResult.Yes){
                    confirmDeleteTreeNode(currentTreeNodeId);
                }
                break;
            // Yes records the new node as previous, clears the flag and re-fires the click, which
            // then passes the unsaved-changes check and loads the node's rows.
            case Confirm_TreeNode:
                if(result == MessageBoxResult.Yes){
                    // 缓存当前节点
                    // 手动修改DataChanged
                    putCache(CACHE_PRENODE,currentTreeNodeId);
                    getModel().setDataChanged(false);
                    // Clearing the flag first is required, since treeNodeClick would otherwise
                    // show this same confirm again.
                    clickTreeRoot(currentTreeNodeId);
                } else if (result == MessageBoxResult.Cancel){
                    // 反选刚刚选择的树节点
                    String oldNode = (String)this.getPageCache().get(CACHE_PRENODE);
                    if(oldNode != null){
                        TreeNode node = new TreeNode();
                        node.setId(oldNode);
                        TreeView view = this.getControl(TREE_VIEW);
                        view.focusNode(node);
                    }
                }
                break;
            // Yes closes the page without saving.
            case Confirm_Exist:
                if(result == MessageBoxResult.Yes){
                    // close
                    this.getView().close();
                }
                break;
            // Yes clears the flag and reloads the focused node's rows, dropping unsaved edits.
            case Confirm_Refresh:
                if(result == MessageBoxResult.Yes){
                    // 手动修改DataChanged
                    getModel().setDataChanged(false);
                    //执行刷新方法，刷新右侧
                    clickTreeRoot(currentTreeNodeId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false with a tip for the "all" root and for a blank or null id; with flag true it
     * also returns false when the group still has rows in the selected type's table.
     */
    public boolean checkTreeNode(String id, boolean flag, IFormView formView, IDataModel model) {
        // The type id is read up front because the data check needs it to name the table.
        long pid = (long)model.getValue(TYPE_ID);
        if ("all".equals(id)) {
            formView.showTipNotification(ResManager.loadKDString("不允许对根节点进行操作。", "DemandPriorityListPlugin_75", "mmc-mrp-formplugin"));
            return false;
        } else if (!StringUtils.isBlank(id) && id != null) {
            if (flag) {
                if (this.isExistDataByGroup(pid, id)) {
                    formView.showTipNotification(ResManager.loadKDString("系统检测到当前需求优先级分组节点存在有对应的需求优先级数据，不允许删除。", "DemandPriorityListPlugin_77", "mmc-mrp-formplugin"));
                    return false;
                }
            }

            return true;
        } else {
            formView.showTipNotification(ResManager.loadKDString("请先选择一个有效的树形节点。", "DemandPriorityListPlugin_76", "mmc-mrp-formplugin"));
            return false;
        }
    }
    /**
     * Opens the group bill modally in edit status with the focused node as its primary key; the
     * close callback rebuilds the tree, and any exception while showing is reported only as a
     * generic tip.
     */
    public void editGroupNode(String currentNodeId,TreeView treeView,IFormView view,IDataModel model) {
        BillShowParameter formShowParameter = createFormShowParameter(currentNodeId);
        // The caller passes the focused node id, so the primary key and currentNodeId normally
        // match.
        formShowParameter.setPkId(getCurrentTreeNodeId(treeView));
        formShowParameter.setStatus(OperationStatus.EDIT);
        // 设置自定义参数
        formShowParameter.setCustomParam(OPERATE,"edit");
        // The selected type's id is sent as priority_id for the group form.
        DynamicObject obj = (DynamicObject)model.getValue(TYPE);
        formShowParameter.setCustomParam(CUSTOM_PRIORITY_ID,obj.get(ID));
        // 上级操作实体id
        Map<String, Object> parentInfo = new HashMap<>(2);
        // The current node id is also wrapped in a map under "value" and passed as tree_curr_id.
        parentInfo.put("value", currentNodeId);
        formShowParameter.setCustomParam("tree_curr_id", parentInfo);
        try {
            view.showForm(formShowParameter);
        } catch (Exception e) {
            view.showTipNotification(ResManager.loadKDString("系统错误。", "DemandPriorityListPlugin_78", "mmc-mrp-formplugin"));
        }
    }

    /**
     * Shared setup for the edit form: modal display, the CALLBACK_GROUPEDIT close callback and the
     * node id as custom parameter id.
     */
    private BillShowParameter createFormShowParameter(String currentNodeId) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(DEMAND_GROUP);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, CALLBACK_GROUPEDIT);
        formShowParameter.setCloseCallBack(callBack);
        formShowParameter.setCustomParam(ID,currentNodeId);
        return formShowParameter;
    }

    /**
     * Refresh does nothing without a type; with unsaved changes it asks first, otherwise it
     * reloads the focused node. Exit asks first only when there are unsaved changes.
     */
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        // Read once, before any branch, so both refresh and exit decide on the same state.
        boolean dataChanged = getModel().getDataChanged();

        if(REFRESH.equals(key)){
            if(getModel().getValue(TYPE) == null){
                return;
            }
            if(dataChanged){
                // 提示未保存的更改
                soutUnRefreshMessage(this.getView());
            } else {
                // 调用点击树根节点的方法
                clickTreeRoot(getCurrentTreeNodeId(this.getControl(TREE_VIEW)));
            }
        }else if(dataChanged && "exit".equals(key)){
            // 提示未保存的更改
            soutUnSaveMessage(this.getView());
        }else if("exit".equals(key)){
            // 直接关闭页面请求
            getView().close();
        }
    }

    /**
     * Confirm for exiting with unsaved changes; the Yes button label is replaced, and
     * confirmCallBack closes the view under Confirm_Exist when Yes comes back.
     */
    public void soutUnSaveMessage(IFormView view){
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出呢？若不保存，将丢失这些更改。","DemandPriorityListPlugin_79","mmc-mrp-formplugin");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(Confirm_Exist, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("返回编辑","DemandPriorityListPlugin_100","mmc-mrp-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("直接退出","DemandPriorityListPlugin_102","mmc-mrp-formplugin"));
        view.showConfirm(msg,"", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Confirm for refreshing with unsaved changes; handled under Confirm_Refresh, where Yes drops
     * the edits and reloads the focused node.
     */
    public void soutUnRefreshMessage(IFormView view){
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存继续进行刷新的操作？若不保存，将丢失这些更改。","DemandPriorityListPlugin_80","mmc-mrp-formplugin");
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(Confirm_Refresh, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("返回编辑","DemandPriorityListPlugin_100","mmc-mrp-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("继续刷新","DemandPriorityListPlugin_103","mmc-mrp-formplugin"));
        view.showConfirm(msg,"", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Uses the selected demand org's id and falls back to the login org, so the permission checks
     * and the group form always get an org.
     */
    private long getDemandOrgId(){
        if(getModel().getValue(DEMANDORG)!=null){
            DynamicObject org = (DynamicObject)getModel().getValue(DEMANDORG);
            return org.getLong(ID);
        }else{
            return RequestContext.get().getOrgId();
        }
    }

    /**
     * With no focused node the new group goes under the root, marked "all", which showDemandGroup
     * turns into parent id 0.
     */
    private void addNewTree() {
        TreeView view = this.getControl(TREE_VIEW);
        TreeView.TreeState treeState = view.getTreeState();
        String currentId = treeState.getFocusNodeId();
        // 当前节点为空、就设置一个特殊标志、表示为根
        if(currentId == null){
            currentId =  "all";
        }

        showDemandGroup(currentId);
    }

    /**
     * Both the add and the edit forms refresh the tree when they close; the grid itself is not
     * reloaded here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if(CALLBACK_GROUPADD.equals(actionId) || CALLBACK_GROUPEDIT.equals(actionId)){
            // 树的加载方法
            bindTreeByType();
        }
    }

    /**
     * 为需求分录行赋新值
     * @param id
     * @param groupId
     */
    private void setEntryRowData(long id,String groupId) {
        // The SQL contains a "?" only when a real group is given, so the parameter array must
        // match: groupId "123" gives {"123"}, while null or "all" gives an empty array and no
        // where clause.
        String selectSql = getDataSetString(id, groupId);
        Object[] sqlParams = groupId != null && !"all".equals(groupId) ? new Object[]{groupId} : new Object[0];
        try (DataSet set = DB.queryDataSet(DemandPriorityListPlugin.class.getName(), new DBRoute("scm"), selectSql, sqlParams)) {
            IDataModel model = getModel();
            // The grid control is taken from the cached EntryElement and used below to build each
            // row's client values.
            EntryGrid gg = getEntryElement().getControl(getView());
            // Dynamic fields registered in getEntityType are found here under their names without
            // the column prefix.
            EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get(ENTRYENTITY);
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            // Column names carry an 'f' prefix; substring(1) maps, for example, fmaterial0 to the
            // property material0.
            String[] fieldNames = set.getRowMeta().getFieldNames();
            // All rows are created and filled between beginInit and endInit, which is called once
            // after the last row.
            model.beginInit();
            for (Row row : set) {
                int ridx = model.createNewEntryRow(ENTRYENTITY);
                DynamicObject entryRowEntity = model.getEntryRowEntity(ENTRYENTITY, ridx);
                for(String fieldName : fieldNames){
                    String name = fieldName.substring(1);
                    IDataEntityProperty prop = fields.get(name);
                    // Basedata columns store the referenced id, so it goes into name_id, and
                    // loadRefence then fills in the referenced object for that row.
                    if (prop instanceof BasedataProp) {
                        entryRowEntity.set(name + "_id" , row.get(fieldName));
                    }else{
                        entryRowEntity.set(name,row.get(fieldName));
                    }
                }
                // 加载基础资料引用
                BusinessDataServiceHelper.loadRefence(new Object[] {entryRowEntity},entryRowEntity.getDataEntityType());
                BindingContext bindCtx = new BindingContext(entryRowEntity.getDataEntityType(), entryRowEntity, ridx);
                // Each row is also pushed to the client with appendRow, using the values the grid
                // builds from a binding context for that row index.
                List<Object> rowValues = gg.getRowBindValue(bindCtx);
                IClientViewProxy proxy = this.getView().<IClientViewProxy>getService(IClientViewProxy.class);
                proxy.appendRow(ENTRYENTITY, rowValues);
            }
            model.endInit();
        }
    }

    /**
     * Always selects fid, fweight and fgroupid, then columns for each element in seq order.
     * Elements of type 0 then 2 give "select
     * fid,fweight,fgroupid,fstartnumber0,fendnumber0,fmaterial0,fpriority1 from T_MRP_<id>",
     * ordered by weight.
     */
    private String getDataSetString(long typeId, String groupId) {
        StringBuilder selectSql = new StringBuilder("select fid,fweight,fgroupid");
        QFilter qfilter = new QFilter(ID, "=",Long.valueOf(typeId));
        DynamicObjectCollection pricoll = QueryServiceHelper.query(TYPE_ENTITY, "entryentity.*,entryentity.elementobject.*", new QFilter[]{qfilter},"entryentity.seq asc");
        Iterator<DynamicObject> priIts = pricoll.iterator();
        int i = 0;
        while(priIts.hasNext()){
            DynamicObject priority = priIts.next();
            // Element type "0" gives a quantity range with a material, "1" a period range with a
            // unit, "2" a single priority reference.
            String type = priority.getString("entryentity.elementtype");
            if("0".equals(type)){
                selectSql.append(",fstartnumber").append(i);
                selectSql.append(",fendnumber").append(i);
                selectSql.append(",fmaterial").append(i);
            }else if("1".equals(type)){
                selectSql.append(",fstartdate").append(i);
                selectSql.append(",fenddate").append(i);
                selectSql.append(",fcombounit").append(i);
            }else if("2".equals(type)) {
                selectSql.append(",fpriority").append(i);
            }
            // The index grows for every element, even unknown types, so column suffixes stay
            // aligned with the field names built in getElementList.
            i++;
        }
        selectSql.append(" from T_MRP_").append(typeId);
        // Rows are ordered by weight in both cases; only a real group id adds the filter.
        if (groupId != null && !"all".equals(groupId)) {
            // 分组id作为参数传入
            selectSql.append(" where fgroupid = ? order by fweight asc");
        }else{
            selectSql.append(" order by fweight asc");
        }

        return selectSql.toString();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultOrg();
    }

    /**
     * If the user has permitted orgs, the login org is used when it passes the permission check
     * and is a plan-view org, otherwise the first permitted org. With no listed orgs but all-org
     * permission, the login org is used only if it is a plan-view org.
     */
    private void setDefaultOrg() {
        // 获取当前用户具有权限的组织集合
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), DEMAND, "47150e89000000ac");
        List<Long> orgIds = result.getHasPermOrgs();
        //判断组织界面是否有默认值
        Set<Long> planViewOrgs =PlanViewOrgHelper.getOrgIdsByPlanView();
        long orgid =RequestContext.get().getOrgId();
        if(!orgIds.isEmpty()){
            //这里判断当前组织在不在权限内
            RequestContext request = RequestContext.get();
            int flag = PermissionServiceHelper.checkPermission(request.getCurrUserId(), request.getOrgId(), getView().getFormShowParameter().getAppId(), DEMAND, "47150e89000000ac");
            if(flag!=0&&planViewOrgs.contains(orgid)){
                getModel().setValue(DEMANDORG, orgid);
            }else{
                // The first entry is taken in the order the permission service returns them.
                getModel().setValue(DEMANDORG ,orgIds.get(0));
            }
        } else if (result.hasAllOrgPerm()&&planViewOrgs.contains(orgid)) {
            getModel().setValue(DEMANDORG, orgid);
        }
    }

    /**
     * 打开 【需求优先级组树】页面
     */
    private void showDemandGroup(String currentNodeId){
        // The parameter is built before the type check; without a type the method shows a tip and
        // returns without opening anything.
        BillShowParameter form = new BillShowParameter();

        form.setFormId(DEMAND_GROUP);
        form.getOpenStyle().setShowType(ShowType.Modal);
        if (getModel().getValue(TYPE) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择优先级类型。", "DemandPriorityListPlugin_81", "mmc-mrp-formplugin"));
            return;
        }
        DynamicObject obj =
                (DynamicObject)getModel().getValue(TYPE);
        // The selected type's id tells the group form which type the new group belongs to.
        form.setCustomParam(CUSTOM_PRIORITY_ID,obj.get(ID));
        // 非根节点设置父Id
        if(!"all".equals(currentNodeId)){
            form.setCustomParam(ID, currentNodeId);
        }else{
            // Parent id 0 stands for the root; genRootChildren attaches groups with parent 0
            // directly under "all".
            form.setCustomParam(ID, 0);
        }
        form.setCustomParam(OPERATE,"addnew");
        // The new group is created under the demand org, or the login org when none is selected.
        form.setCustomParam("createorg",getDemandOrgId());
        form.setCloseCallBack(new CloseCallBack(this, CALLBACK_GROUPADD));
        this.getView().showForm(form);
    }

    /**
     *
     * 添加自定义控件类型和自定义属性
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        //获取原有单据实体，该实体即为程序开发时在元数据中设计的实体
        MainEntityType oldMainType = e.getOriginalEntityType();
        // Works on a clone of the designed entity type, registers the element-based properties on
        // its entry type, and hands the clone back to the platform; a failed clone is rethrown as
        // KDException.
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        // The cached EntryElement supplies the dynamic properties, so columns defined for the
        // current type exist in the data model.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
        //注册自定义属性
        this.getEntryElement().registerEntryProp(entryType);
        //设置新的实体，后续的所有操作以此实体为准
        e.setNewEntityType(newMainType);
    }


    /**
     * Looks for an element whose name matches the requested key among the cached columns and the
     * entry itself, taking the first match; with no match the control is left unset.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        EntryElement entryElement = this.getEntryElement();
        List<kd.mpscmm.common.page.Element> items = new ArrayList<>(entryElement.getItems());
        items.add(entryElement);
        Optional<kd.mpscmm.common.page.Element> first;
        first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
        //首次进入会没数据，此时页面控件表格没有，first为空
        if (first.isPresent()) {
            Element element = first.get();
            Control control = element.getControl(this.getView());
            // While no group or the root is focused, basedata column editors are set to single
            // selection.
            if(control instanceof BasedataEdit && isTreeRoot()){
                ((BasedataEdit) control).setF7MultipleSelect(false);
            }
            e.setControl(control);
        }
    }

    /**
     * Null, empty and "all" all count as the root, so actions that need a real group are refused
     * for each of them.
     */
    private boolean isTreeRoot(){
        String treeNodeId = getCurrentTreeNodeId(this.getControl(TREE_VIEW));
        return  treeNodeId == null || treeNodeId.equals("") || treeNodeId.equals("all");
    }

    /**
     * 获取对应的元素列表
     * @param typeId
     * @return
     */
    private List<Element> getElementList(Object typeId) {
        // A type with no element rows, such as id 0 after the type is cleared, yields an empty
        // list, so not even the group and weight columns are added.
        List<Element> result = new ArrayList<>();
        QFilter qfilter = new QFilter(ID, "=",typeId);
        DynamicObjectCollection pricoll = QueryServiceHelper.query(TYPE_ENTITY, "entryentity.*,entryentity.elementobject.*", new QFilter[]{qfilter},"entryentity.seq asc");
        if (pricoll.size() == 0) {
            return result;
        }
        // 需求优先级分组
        LongElement grp = new LongElement(GROUPID,ResManager.loadKDString("需求优先级组","DemandPriorityListPlugin_82","mmc-mrp-formplugin"),ENTRYENTITY);
        FieldAp fieldAp = grp.getFieldAp();
        fieldAp.setLock("new,edit");
        fieldAp.setHidden(true);
        // 权重
        DecimalElement wtEle = new DecimalElement(WEIGHT,ResManager.loadKDString("权重","DemandPriorityListPlugin_104","mmc-mrp-formplugin"),ENTRYENTITY);
        result.add(grp);
        result.add(wtEle);
        for(int i = 0;i< pricoll.size();i++)  {
            DynamicObject pri = (DynamicObject)pricoll.get(i);
            String elementname = pri.getString("entryentity.elementname");
            String type = pri.getString("entryentity.elementtype");

            // Only a type "2" element uses this id, as the basedata entity of its priority column.
            String entityId = null;
            if(pri.get("entryentity.elementobject.id")!=null){
                entityId = pri.getString("entryentity.elementobject.id");
            }

            // Field names use the element index as suffix, so with an 'f' prefix they match the
            // columns from getDataSetString: index 0 of type "0" gives material0, startnumber0 and
            // endnumber0.
            switch (type) {
                case "0":
                    // Material columns always reference bd_material.
                    result.add(new BaseDataElement("material" + i, String.format(ResManager.loadKDString("%s_物料","DemandPriorityListPlugin_105","mmc-mrp-formplugin"), elementname), "bd_material"));
                    result.add(new DecimalElement("startnumber" + i, String.format(ResManager.loadKDString("%s_开始数量","DemandPriorityListPlugin_106","mmc-mrp-formplugin"), elementname)));
                    result.add(new DecimalElement("endnumber" + i, String.format(ResManager.loadKDString("%s_结束数量","DemandPriorityListPlugin_107","mmc-mrp-formplugin"), elementname)));
                    break;
                case "1":
                    result.add(getComboEle(i,elementname));
                    result.add(new IntegerElement("startdate" + i, String.format(ResManager.loadKDString("%s_开始周期","DemandPriorityListPlugin_108","mmc-mrp-formplugin"), elementname)));
                    result.add(new IntegerElement("enddate" + i, String.format(ResManager.loadKDString("%s_结束周期","DemandPriorityListPlugin_109","mmc-mrp-formplugin"), elementname)));
                    break;
                case "2":
                    // The priority column references the entity chosen on the element, and its
                    // label is the element name alone.
                    result.add(new BaseDataElement("priority" + i,elementname,entityId));
                    break;
                default:
                    break;
            }

        }
        return result;
    }

    /**
     * Builds the period-unit combo column combounit<i> and gives the same day, month and year
     * options to both its field metadata and its runtime property.
     */
    private ComboElement getComboEle(int i,String elementname) {
        ComboElement ele = new ComboElement("combounit" + i, String.format(ResManager.loadKDString("%s_周期单位","DemandPriorityListPlugin_110", "mmc-mrp-formplugin"), elementname), ENTRYENTITY);
        ComboField field = (ComboField) ele.getField();
        addDefaultEnums(field);

        ComboProp prop = (ComboProp) ele.getProperty();
        setEnumList(prop);
        return ele;
    }

    /**
     * 场景中默认的几种周期单位
     * @param combo
     */
    private void addDefaultEnums(ComboField combo) {
        //提前定义好枚举值
        List<ComboItem> list = new ArrayList<>(3);
        // Items carry sequence numbers 1 to 3 and the stored values day, month and year.
        list.add(new ComboItem(1, new LocaleString(ResManager.loadKDString("天","DemandPriorityListPlugin_111", "mmc-mrp-formplugin")), "day"));
        list.add(new ComboItem(2, new LocaleString(ResManager.loadKDString("月","DemandPriorityListPlugin_112", "mmc-mrp-formplugin")), "month"));
        list.add(new ComboItem(3, new LocaleString(ResManager.loadKDString("年","DemandPriorityListPlugin_113", "mmc-mrp-formplugin")), "year"));
        combo.setItems(list);
    }

    /**
     * The runtime property gets the same three values, so stored values and combo items agree.
     */
    private void setEnumList(ComboProp unit) {
        List<ValueMapItem> list = new ArrayList<>(3);
        list.add(new ValueMapItem(null, "day", new LocaleString(ResManager.loadKDString("天","DemandPriorityListPlugin_111", "mmc-mrp-formplugin"))));
        list.add(new ValueMapItem(null, "month", new LocaleString(ResManager.loadKDString("月","DemandPriorityListPlugin_112", "mmc-mrp-formplugin"))));
        list.add(new ValueMapItem(null, "year", new LocaleString(ResManager.loadKDString("年","DemandPriorityListPlugin_113", "mmc-mrp-formplugin"))));
        unit.setComboItems(list);
    }


    /**
     * A new type empties the grid, rebuilds the columns and the tree, and resets the changed flag.
     * A new demand org clears the type, since types are filtered by org.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // 获取参改变的属性
        String name = e.getProperty().getName();
        if(TYPE.equals(name)){
            // 清空分录数据
            clearEntryData();
            // 优先级类型值改变
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // A cleared type becomes id 0, for which getElementList finds nothing.
            long id = newValue == null ? 0L :newValue.getLong("id");
            // 获取元素列表
            List<Element> elementList = getElementList(id);
            // 缓存分录的动态控件列表
            cacheEntryElement(elementList);
            // 依据上述的动态属性,重新构建分录
            build();
            //重新加载树形
            bindTreeByType();
            clearDataChanged();
        }else if(DEMANDORG.equals(name)){
            // 需求组织改变,清空优先级类型
            getModel().setValue(TYPE,null);
        }

    }

    /**
     * Re-registers this plugin as listener, then simulates a click on nodeId under the "all" root,
     * so treeNodeClick reloads the grid.
     */
    public void clickTreeRoot(String nodeId) {
        TreeView view = this.getControl(TREE_VIEW);
        view.addTreeNodeClickListener(this);
        view.treeNodeClick("all",nodeId);
    }

    /**
     * Rebuilds the grid's columns on the view from the cached element list.
     */
    public void build() {
        getEntryElement().build(getView());
    }

    /**
     * Serializes the element list into the page cache under "entry_element" and returns the new
     * element itself, not a copy read back from the cache.
     */
    private EntryElement cacheEntryElement(List<Element> elementList) {
        EntryElement entryElement = new EntryElement(ENTRYENTITY);
        entryElement.setItems(elementList);
        String s = SerializationUtils.serializeToBase64(entryElement);
        putCache("entry_element",s);
        return entryElement;
    }

    /**
     * 从缓存获取分录元素，没有则缓存一个空的
     * @return
     */
    private EntryElement getEntryElement() {
        // Before any type is chosen nothing is cached, so an empty element is stored and returned,
        // letting getEntityType and onGetControl run without columns.
        String elements = getCache("entry_element");
        if(elements == null){
            List<Element> elementList = new ArrayList<>();
            return cacheEntryElement(elementList);
        }
        return (EntryElement)SerializationUtils.deSerializeFromBase64(elements);
    }

    /**
     * Rebuilds the tree from the database for the selected type and caches it; the previously
     * focused node gets focus again with its ancestors expanded, otherwise only the root is
     * expanded. Without a type the tree is just emptied.
     */
    private void bindTreeByType() {
        // 根据优先级类型，获取需求组树形
        if(getModel().getValue(TYPE) != null){
            long id = (long)getModel().getValue(TYPE_ID);
            TreeView tree = getControl(TREE_VIEW);
            // All nodes are removed first, so groups deleted elsewhere do not linger.
            tree.deleteAllNodes();
            TreeNode root = createRoot(tree);
            genRootChildren(id, root);
            // 缓存树，用于搜索和删除节点
            putCache(CACHE_ROOT, SerializationUtils.serializeToBase64(root));
            //缓存上一次点击的树形
            String preNodeId = getCache(CACHE_PRENODE);
            if(preNodeId == null){
                tree.expand(root.getId());
            }else{
                TreeNode node = new TreeNode();
                node.setId(preNodeId);
                tree.focusNode(node);
                // Ancestor ids from the root down to the node's parent, so the refocused node
                // becomes visible.
                List<String> parentIds = getParentIds(root,preNodeId);
                for (String parentId : parentIds) {
                    tree.expand(parentId);
                }

            }
        }else{
            TreeView tree = getControl(TREE_VIEW);
            tree.deleteAllNodes();
        }
    }

    /**
     * The single-element array lets the recursive calls share one found flag. For root all with
     * child g1 and grandchild g2, looking for g2 gives [all, g1].
     */
    private List<String> getParentIds(TreeNode root, String nodeId) {
        List<String> result = new ArrayList<>(5);
        boolean[] b = new boolean[]{true};
        _getParentIds(root,nodeId,result,b);
        return result;
    }

    /**
     * Adds each id on the way down and removes it on the way back while the target is still
     * unfound; once the target matches, the flag stops further removals. An id that never matches
     * leaves the list empty.
     */
    private void _getParentIds(TreeNode root, String nodeId, List<String> result, boolean[] flag) {
        String id = root.getId();
        if(nodeId.equals(id)){
            flag[0] = false;
            return;
        }
        result.add(id);
        List<TreeNode> children = root.getChildren();
        if(children != null){
            for (TreeNode child : children) {
                _getParentIds(child,nodeId,result,flag);
            }
        }
        if(flag[0]){
            result.remove(id);
        }
    }

    /**
     * Two passes: first every group becomes a node keyed by its id, then each node is linked to
     * its parent. Parent 0 maps to the root id "all", which is not in the map, so such groups hang
     * under the root.
     */
    private void genRootChildren(long type, TreeNode root) {
        DynamicObjectCollection treeGrp = getTreeGrpByType(type);
        // 层级由上至下
        // 先放入map
        // 便于建树
        Map<String, TreeNode> idMap = Maps.newHashMapWithExpectedSize(treeGrp.size());
        for (DynamicObject dyn : treeGrp) {
            TreeNode node = new TreeNode();
            node.setId(dyn.getString(ID));
            node.setText(dyn.getString(NAME));
            node.setParentid(dyn.getLong(PARENT) == 0 ? root.getId() : dyn.getString(PARENT));
            idMap.put(node.getId(),node);
        }
        // 更新节点关系
        for (TreeNode node : idMap.values()) {
            String pid = node.getParentid();
            TreeNode pnode = idMap.get(pid);
            // 无父级关系
            if(pnode == null){
                // A parent that is not among this type's groups also leaves the node under the
                // root; sibling order follows the map's iteration, not the query's level order.
                root.addChild(node);
                continue;
            }
            pnode.addChild(node);
        }
    }

    /**
     * All groups whose priority type equals the given id, sorted by level.
     */
    private DynamicObjectCollection getTreeGrpByType(long id) {
        QFilter filter = new QFilter(TYPE+".id","=",Long.valueOf(id));
        return QueryServiceHelper.query(DEMAND_GROUP, "id,level,name,parent,parent.name,prioritytype", new QFilter[]{filter},"level asc");
    }

    /**
     * The root uses the id "all", which other methods treat as "no specific group", and the tree
     * is set to single selection.
     */
    private TreeNode createRoot(TreeView tree) {
        TreeNode root = new TreeNode();
        root.setId("all");
        root.setText(ResManager.loadKDString("全部","DemandPriorityListPlugin_10","mmc-mrp-formplugin"));
        tree.addNode(root);
        tree.setMulti(false);
        return root;
    }

    /**
     * Joins ids with commas for an in(...) clause: [5, 7, 9] gives "5,7,9", and an empty list
     * gives "".
     */
    private String listToSql(List<Long> list){
        StringBuilder sql = new StringBuilder();
        for (int i = 0;i < list.size();i++){
            if(i == 0){
                sql.append(list.get(i));
            }else{
                sql.append(',').append(list.get(i));
            }
        }
        return  sql.toString();
    }

    /**
     * New long primary key from the ORM id generator for the demand-priority entity.
     */
    private long autoGenId(){
        return ORM.create().genLongId(DEMAND);
    }
    /**
     * Before rows are deleted, ids of the selected stored rows are cached so saveData can delete
     * them from the table. Adding a row while the root is focused is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        Object source = e.getSource();
        // 缓存待删除的分录
        if(source instanceof DeleteEntry){
            IDataModel model = getModel();
            EntryGrid entry =  getView().getControl(ENTRYENTITY);
            int[] rows = entry.getSelectRows();
            List<Long> dels = new ArrayList<>();
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
            for (int row : rows) {
                DynamicObject dyn = (DynamicObject)entryEntity.get(row);
                long id = dyn.getLong(ID);
                // id是0的话，不用缓存
                if(id != 0){
                    dels.add(id);
                }
            }
            // 缓存删除的行id
            cacheDelRows(dels);
            // 新增判断是否为跟节点
        } else if (source instanceof NewEntry && isTreeRoot()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择优先级分组。","DemandPriorityListPlugin_83","mmc-mrp-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * Appends ids to those cached earlier; cache [11] plus new [12] stores [12, 11]. An empty list
     * changes nothing.
     */
    private void cacheDelRows(List<Long> dels) {
        if(dels.isEmpty()){
            return;
        }
        String cache = getCache(CACHE_DELROWS);
        // 获取已删除的分录行缓存
        if(cache != null){
            List<Long> rmvs = (List<Long>)SerializationUtils.deSerializeFromBase64(cache);
            dels.addAll(rmvs);
        }
        putCache(CACHE_DELROWS,SerializationUtils.serializeToBase64(dels));
    }

    /**
     * The table write runs only after the framework save has succeeded. After adding a row, the
     * new current row is marked as business-changed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        //保存
        if("save".equals(operateKey)){
            if(e.getOperationResult().isSuccess()){
                //保存自定义保存逻辑
                saveData();
            }
        } else if ("newentry".equals(operateKey)){
            DynamicObject dynamicObject = getModel().getEntryRowEntity(ENTRYENTITY, getModel().getEntryCurrentRowIndex(ENTRYENTITY));
            dynamicObject.getDataEntityState().setBizChanged(true);
        }
    }

    /**
     * Reads the group from the cache-backed loader and returns its weight field as stored.
     */
    private Object getWeightByGrpId(long grpId) {
        QFilter qfilter = new QFilter(ID, "=",Long.valueOf(grpId));
        DynamicObject demand = BusinessDataServiceHelper.loadSingleFromCache(DEMAND_GROUP, new QFilter[]{qfilter});
        return demand.get(WEIGHT);
    }

    /**
     * Needs a type; validates changed rows with checkSaveData, builds one insert statement from
     * the entry properties, then deletes old copies and inserts changed rows in one transaction.
     */
    private void saveData() {
        long value = (long)getModel().getValue(TYPE_ID);
        if(value == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择优先级类型。","DemandPriorityListPlugin_68","mmc-mrp-formplugin"));
            return;
        }
        // 需求优先级类型
        long typeId = (long)getModel().getValue(TYPE_ID);
        String table = "T_MRP_"+typeId;
        IDataModel model = getModel();
        EntityType entityType = (EntityType) model.getDataEntityType().getAllEntities().get(ENTRYENTITY);
        // Includes the dynamic properties registered in getEntityType, so the insert covers every
        // column of the current type.
        DataEntityPropertyCollection properties = entityType.getProperties();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        if(! checkSaveData(entryEntity)){
            return;
        }
        /*
            根据动态属性拼接insert语句
         */

        StringBuilder sb = new StringBuilder("insert into ");
        sb.append(table).append(" (");
        StringBuilder params = new StringBuilder("(");
        // Counts the columns; the parameter arrays below are sized by it.
        int len = 0;
        for (IDataEntityProperty prop : properties) {
            String name = prop.getName();
            // 故意排除这两个属性
            if(name.equals("seq") || name.endsWith("_id")){
                continue;
            }
            if(len == 0){
                sb.append('f').append(name);
                params.append('?');
                len++;
            }else {
                sb.append(",f").append(name);
                params.append(",?");
                len++;
            }
        }
        params.append(')');
        sb.append(')').append(" values ").append(params);
        String sql = sb.toString();
        List<Object[]> list = new ArrayList<>();
        List<Long> rmvIds = new ArrayList<>();
        /*
         参数填充
         */
        for (DynamicObject dyn : entryEntity) {
            // Only changed rows are written, and their values are filled in the same property
            // order as the column list.
            if(dyn.getDataEntityState().isChanged()){
                Object[] values = new Object[len];
                int i = 0;
                for (IDataEntityProperty prop : properties) {
                    String name = prop.getName();
                    if(name.equals("seq") || name.endsWith("_id")){
                        continue;
                    }
                    Object val = prop.getValueFast(dyn);
                    // id是0就自动生成id
                    if(ID.equals(name)){
                        // A new row gets a generated id that is also set on the row; an existing
                        // id is queued for deletion, so an update becomes delete plus insert.
                        if(val == null || ((Long) val) == 0){
                            val = autoGenId();
                            prop.setValue(dyn,val);
                        }else {
                            // 提交删除
                            rmvIds.add((Long) val);
                        }
                    } else if (prop instanceof BasedataProp) {
                        // 基础资料取主键
                        val = val == null ? 0L:((DynamicObject)val).getPkValue();
                    }
                    values[i++] = val;
                }
                list.add(values);
            }
        }
        // 事务
        try(TXHandle h = TX.required()) {
            try{
                // 处理分录的删除记录
                rmvIds.addAll(getDeletedIds());
                if(!rmvIds.isEmpty()){
                    String deleteSql = "delete T_MRP_" + typeId + " where fid in(" + listToSql(rmvIds) + ')';
                    DB.execute(new DBRoute("scm"),deleteSql);
                }
                // 提交更新数据
                if(!list.isEmpty()){
                    DB.executeBatch(new DBRoute("scm"), sql, list);
                }
            }catch (Throwable e){
                h.markRollback();
                throw e;
            }
        }


        // 清空缓存数据
        putCache(CACHE_DELROWS,null);
        // The pending deletions were cleared just before, so a later save will not repeat them.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","DemandPriorityListPlugin_84","mmc-mrp-formplugin"));
        // 取消DataChanged
        getModel().setDataChanged(false);
    }

    /**
     * Returns the cached pending deletions, or an empty list when none are cached.
     */
    private List<Long> getDeletedIds() {
        String cache = getCache(CACHE_DELROWS);
        List<Long> dels = new ArrayList<>(8);
        if(cache != null){
            dels = (List<Long>)SerializationUtils.deSerializeFromBase64(cache);
        }
        return dels;
    }


    /**
     * Loads every stored row of the type except those deleted or being changed, groups stored and
     * changed rows by their material and priority ids, then checks each changed row, changed
     * against changed, and changed against stored. The first failing stage shows its errors and
     * returns false.
     */
    private boolean checkSaveData(DynamicObjectCollection entity) {
        long value = (long)getModel().getValue(TYPE_ID);
        // "all" drops the group filter, so rows from every group are compared.
        String selectSql = getDataSetString(value, "all");
        Map<List<Long>, List<Range>> oldDataMap = new HashMap<>();

        List<Long> deletedIds = getDeletedIds();
        // The first period unit met, from stored rows first and then from changed rows; every
        // changed row must use this same unit.
        String srcCombo = null;
        List<DynamicObject> changedDyns = entity.stream()
                .filter(x -> x.getDataEntityState().isChanged())
                .collect(Collectors.toList());


        List<Long> changedIds = changedDyns.stream().map(x -> x.getLong(ID)).collect(Collectors.toList());


        //加载原始数据
        String[] fieldNames;
        try(DataSet ds = DB.queryDataSet(DemandPriorityListPlugin.class.getName(), new DBRoute("scm"), selectSql)) {
            fieldNames = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Long id = row.getLong("fid");
                // Rows being deleted or replaced are left out, so their stored values are never
                // compared with their own new values.
                if(deletedIds.contains(id) || changedIds.contains(id)){
                    continue;
                }
                Range range = new Range();
                range.id = id;
                range.grp = row.getLong("fgroupid");
                List<Long> grps = new ArrayList<>();
                // 根据分组
                for (String fieldName : fieldNames) {
                    if(fieldName.contains("material")){
                        range.material = row.getLong(fieldName);
                        range.startNum = row.getBigDecimal(fieldName.replace("material","startnumber"));
                        range.endNum = row.getBigDecimal(fieldName.replace("material","endnumber"));
                        grps.add(range.material);
                    }else if(fieldName.contains("combounit")){
                        range.combo = row.getString(fieldName);
                        range.startDate = row.getInteger(fieldName.replace("combounit","startdate"));
                        range.endDate = row.getInteger(fieldName.replace("combounit","enddate"));
                        if(srcCombo == null){
                            srcCombo = range.combo;
                        }
                    } else if (fieldName.contains("priority")) {
                        grps.add(row.getLong(fieldName));
                    }
                }
                // The key is the list of material and priority ids in column order, e.g. [100, 7];
                // only ranges under an equal key are compared.
                oldDataMap.computeIfAbsent(grps,k -> new ArrayList<>(2)).add(range);
            }

        }


        //关联动态对象
        Map<Long, DynamicObject> idToDyns = entity.stream().collect(Collectors.toMap(x -> x.getLong(ID), Function.identity(), (a, b) -> a));
        for (List<Range> ranges : oldDataMap.values()) {
            for (Range range : ranges) {
                range.dyn = idToDyns.get(range.id);
            }
        }


        //根据值判断数据范围是否重复
        Map<List<Long>, List<Range>> newDataMap = new HashMap<>();

        // id为0用虚拟的数据填充
        long fakeId = 1;
        boolean hasMaterial = false;
        boolean hasDate = false;
        for (DynamicObject dyn : changedDyns) {
            long id = dyn.getLong(ID);
            Range range = new Range();
            range.dyn = dyn;
            // 有用的ID信息获取
            range.id = id == 0 ? fakeId++:id;
            List<Long> grps = new ArrayList<>();
            for (String fieldName : fieldNames) {
                // 物料
                fieldName = fieldName.substring(1);
                if(fieldName.contains("material")){
                    range.material = dyn.getLong(fieldName + "_id");
                    range.startNum = dyn.getBigDecimal(fieldName.replace("material","startnumber"));
                    range.endNum = dyn.getBigDecimal(fieldName.replace("material","endnumber"));
                    grps.add(range.material);
                    hasMaterial = true;
                    // 周期
                }else if(fieldName.contains("combounit")){
                    range.combo = dyn.getString(fieldName);
                    range.startDate = dyn.getInt(fieldName.replace("combounit","startdate"));
                    range.endDate = dyn.getInt(fieldName.replace("combounit","enddate"));
                    hasDate = true;
                    if(srcCombo == null){
                        srcCombo = range.combo;
                    }
                    // 需求优先级分组id
                }else if(fieldName.contains(GROUPID)){
                    range.grp = dyn.getLong(fieldName);
                    // 优先级
                }else if(fieldName.contains("priority")){
                    grps.add(dyn.getLong(fieldName + "_id"));

                }

            }
            newDataMap.computeIfAbsent(grps,k -> new ArrayList<>(2)).add(range);
        }

        // 新改变的数据校验
        List<Range> errList = new ArrayList<>(4);
        //单分录行校验
        for (List<Range> ranges : newDataMap.values()) {
            for (Range range : ranges) {
                // The grid's seq numbers the row in every message.
                int seq = range.dyn.getInt("seq");
                StringBuilder sb = new StringBuilder(ResManager.loadKDString("分录行","DemandPriorityListPlugin_85","mmc-mrp-formplugin")).append(seq).append('：');
                int length = sb.length();
                // hasDate and hasMaterial became true while reading the changed rows, i.e. when
                // the type has period or quantity elements.
                if (hasDate) {
                    if (!range.combo.equals(srcCombo)) {
                        sb.append(ResManager.loadKDString("周期单位不一致。","DemandPriorityListPlugin_86","mmc-mrp-formplugin"));

                    }
                    if(range.startDate > range.endDate){
                        sb.append(ResManager.loadKDString("开始周期大于结束周期。", "DemandPriorityListPlugin_87", "mmc-mrp-formplugin"));
                    }
                }
                if(hasMaterial && range.startNum.compareTo(range.endNum) > 0){
                    sb.append(ResManager.loadKDString("开始数量大于结束数量。","DemandPriorityListPlugin_88","mmc-mrp-formplugin"));
                }

                // A message is kept only when something was added after the "row n:" prefix.
                if(sb.length() >  length){
                    range.errInfo = sb.toString();
                    errList.add(range);
                }

            }
        }
        if(!errList.isEmpty()){
            OperationResult result = getOpResult(errList);
            this.getView().showOperationResult(result, ResManager.loadKDString("数据校验错误。","DemandPriorityListPlugin_89","mmc-mrp-formplugin"));
            return false;
        }
        // 多分录校验
        //改变的分录和改变的比
        for (List<Range> ranges : newDataMap.values()) {
            // Each pair is checked once, with the earlier row as source: for three ranges, 0 is
            // compared with 1 and 2, then 1 with 2.
            int size = ranges.size();
            for (int i = 0; i < size - 1; i++) {
                Range range = ranges.get(i);
                List<Range> subRanges = ranges.subList(i + 1, size);
                errList.addAll(checkRanges(Collections.singletonList(range),subRanges,hasMaterial,hasDate));
            }
        }
        if(!errList.isEmpty()){
            OperationResult result = getOpResult(errList);
            this.getView().showOperationResult(result, ResManager.loadKDString("改动数据重复。","DemandPriorityListPlugin_90","mmc-mrp-formplugin"));
            return false;
        }


        // Changed rows are compared only with stored rows under the same key.
        for (Map.Entry<List<Long>, List<Range>> entry : newDataMap.entrySet()) {
            List<Long> key = entry.getKey();
            List<Range> ranges = entry.getValue();
            List<Range> destRanges = oldDataMap.get(key);
            if(destRanges != null){
                errList.addAll(checkRanges(ranges,destRanges,hasMaterial,hasDate));
            }
        }
        if(!errList.isEmpty()){
            OperationResult result = getOpResult(errList);
            this.getView().showOperationResult(result, ResManager.loadKDString("原始数据重复。","DemandPriorityListPlugin_91","mmc-mrp-formplugin"));
            return false;
        }

        return true;

    }

    /**
     * Turns each range's errInfo into an error-level entry of a single operation result.
     */
    private OperationResult getOpResult(List<Range> errList){
        OperationResult result = new OperationResult();
        List<OperateErrorInfo> errInfos = new ArrayList<>(errList.size());
        for (Range range : errList) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setMessage(range.errInfo);
            info.setErrorLevel(ErrorLevel.Error.name());
            errInfos.add(info);
        }
        result.setAllErrorInfo(errInfos);
        return  result;
    }

    /**
     * A source row fails when another range with a different id overlaps it in quantity (if the
     * type has one) and in periods (if it has them). The message lists grid seq numbers for
     * matches with a row, and group names for stored matches without one.
     */
    private List<Range> checkRanges(List<Range> srcRange,List<Range> destRange,boolean hasMaterial,boolean hasDate) {
        List<Range> list = new ArrayList<>(4);
        for (Range src : srcRange) {
            StringBuilder msb = new StringBuilder();
            // x = x1
            List<Range> mlist = new ArrayList<>(destRange.size());
            for (Range dest : destRange) {
                // id不同
                if((src.id != dest.id) &&
                        //物料
                        (!hasMaterial || isIntersect(src.startNum,src.endNum,dest.startNum,dest.endNum)) &&
                        // 周期
                        (!hasDate || isIntersect(src.startDate,src.endDate,dest.startDate,dest.endDate))
                ){
                    mlist.add(dest);
                }
            }

            if(!mlist.isEmpty()){
                int seq = src.dyn.getInt("seq");
                List<Integer> seqLst = new ArrayList<>(8);
                List<Long> grpLst = new ArrayList<>(8);
                for (Range range : mlist) {
                    if(range.dyn != null){
                        seqLst.add(range.dyn.getInt("seq"));
                    }else{
                        grpLst.add(range.grp);
                    }
                }
                msb.append(ResManager.loadKDString("分录",("DemandPriorityListPlugin_92"),"mmc-mrp-formplugin")).append(seq).append(ResManager.loadKDString("行：","DemandPriorityListPlugin_93","mmc-mrp-formplugin"));
                //已存在的，本次提交修改的。
                if(!seqLst.isEmpty()){
                    msb.append(ResManager.loadKDString("与分录行","DemandPriorityListPlugin_94","mmc-mrp-formplugin")).append(wrapList(seqLst)).append(ResManager.loadKDString("数据范围重叠。","DemandPriorityListPlugin_95","mmc-mrp-formplugin"));
                }
                //原来存在的，在本次提交前没有修改的。
                if(!grpLst.isEmpty()){
                    // Removes repeated group ids while keeping their first-seen order.
                    LinkedHashSet<Long> ids = new LinkedHashSet<>(grpLst);
                    List<Object> grpNames = this.getGrpNames(ids,getModel());
                    msb.append(ResManager.loadKDString("与优先级分组","DemandPriorityListPlugin_96","mmc-mrp-formplugin")).append(wrapList(grpNames)).append(ResManager.loadKDString("数据范围重叠。","DemandPriorityListPlugin_95","mmc-mrp-formplugin"));
                }
                src.errInfo = msb.toString();
                list.add(src);
            }
        }
        return list;
    }

    /**
     * Builds a group-id-to-name map for the current type once per thread cache and reuses it; an
     * id with no name is shown as its number.
     */
    public List<Object> getGrpNames(Collection<Long> grpIds, IDataModel model){
        long value = (long)model.getValue(TYPE_ID);
        Map<Long, String> idToName = ThreadCache.get(
                value,
                () -> {
                    DynamicObjectCollection treeGrpByType = getTreeGrpByType(value);
                    Map<Long, String> map = new HashMap<>(8);
                    for (DynamicObject dyn : treeGrpByType) {
                        long id = dyn.getLong(ID);
                        String name = dyn.getString(NAME);
                        map.put(id,name);
                    }
                    return map;
                }
        );
        return grpIds.stream().map(x -> idToName.get(x) == null ? x.toString() : idToName.get(x)).collect(Collectors.toList());

    }

    /**
     * Swaps the list brackets for full-width ones: [3, 5] becomes 【3, 5】.
     */
    private <T> String wrapList(List<T> list){
        String s = list.toString();
        return s.replace('[','【').replaceAll("]","】");
    }

    /**
     * Closed intervals overlap when the first start or end lies inside the second, or the first
     * strictly covers it. [1,5] and [5,9] overlap at 5; [1,4] and [5,9] do not. BigDecimal
     * compareTo ignores scale.
     */
    private <T extends  Comparable<T>> boolean isIntersect(T s1,T e1, T s2, T e2) {
        return (s1.compareTo(s2) >= 0 && s1.compareTo(e2) <= 0) ||
                (e1.compareTo(s2) >= 0 && e1.compareTo(e2) <= 0 ) ||
                (s1.compareTo(s2) < 0 && e1.compareTo(e2) > 0);
    }

    /**
     * 获取当前树节点
     * @param view
     * @return
     */
    private String getCurrentTreeNodeId(TreeView view) {
        // Returns null when no node is focused.
        TreeView.TreeState treeState = view.getTreeState();
        return treeState.getFocusNodeId();
    }

    /**
     * The type F7 needs a demand org and lists only types created by it. The org F7 lists only
     * plan-view orgs and, without all-org permission, only permitted ones.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // 需求优先级
        if(TYPE.equals(key)){
            DynamicObject org = (DynamicObject)getModel().getValue(DEMANDORG);
            // 需求组织为空提示选择需求组织
            if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需求组织。","DemandPriorityListPlugin_97","mmc-mrp-formplugin"));
                e.setCancel(true);
            }else {
                QFilter filter = new QFilter("createorg.id","=",Long.valueOf(org.getLong(ID)));
                ListShowParameter indexParameter = (ListShowParameter) e.getFormShowParameter();
                indexParameter.getListFilterParameter().setFilter(filter);
            }
            // 需求组织
        }else if(DEMANDORG.equals(key)){
            // The plan-view org restriction applies in every case; the permission filter is added
            // with and.
            QFilter filter = new QFilter("id","in", PlanViewOrgHelper.getOrgIdsByPlanView());
            Long userid = RequestContext.get().getCurrUserId();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userid, this.getView().getFormShowParameter().getAppId(), DEMAND, "47150e89000000ac");
            if (!result.hasAllOrgPerm()){
                filter.and(new QFilter("id", "in", result.getHasPermOrgs()));
            }
            ListShowParameter indexParameter = (ListShowParameter) e.getFormShowParameter();
            indexParameter.getListFilterParameter().setFilter(filter);

        }
    }



    /**
     * Case-insensitive substring search over the cached tree in preorder, taking the first match
     * after the focused node and falling back to the first match in the whole tree. In order [全部,
     * Alpha, Beta, Alpha2], "alpha" with Alpha focused finds Alpha2; with Alpha2 focused it
     * returns to Alpha.
     */
    @Override
    public void search(SearchEnterEvent e) {
        String text = e.getText();
        TreeView view = this.getControl(TREE_VIEW);
        String curNodeId = getCurrentTreeNodeId(getControl(TREE_VIEW));
        String cache = getCache(CACHE_ROOT);
        if(cache == null){
            this.getView().showTipNotification(ResManager.loadKDString("缓存过期，请刷新左树。", "DemandPriorityListPlugin_98", "mmc-mrp-formplugin"));
            return;
        }
        TreeNode root = (TreeNode)SerializationUtils.deSerializeFromBase64(cache);
        // 先序遍历元素，优先取当前节点之后的匹配项
        boolean[] start = {false};
        TreeNode[] result = {null};
        TreeNode[] first = {null};
        // With no focus, matching starts at once, so the result equals the first match.
        if(curNodeId == null){
            start[0] = true;
        }
        dfs(root,t->{
            // Each node's text is matched at most once, shared by the two checks.
            Boolean meet = null;
            if(first[0] == null){
                meet = t.getText().toLowerCase().contains(text.toLowerCase());
                if(meet){
                    first[0] = t;
                }
            }
            if(start[0] && result[0] == null){
                if(meet == null){
                    meet = t.getText().toLowerCase().contains(text.toLowerCase());
                }
                if(meet){
                    result[0] = t;
                }
            }
            // The start flag is set after the check, so the focused node itself is never chosen as
            // the next match.
            if(t.getId().equals(curNodeId)){
                start[0] = true;
            }
        });
        TreeNode t;
        // The match after the focus is preferred; otherwise the first match overall.
        if((t = result[0]) == null && (t = first[0]) == null)
        {
            this.getView().showTipNotification( ResManager.loadKDString("没有找到搜索项。","DemandPriorityListPlugin_99","mmc-mrp-formplugin"));
        }else{
            // 选中节点、进行树刷新
            view.showNode(t.getId());
            view.focusNode(t);
        }
    }
    /**
     * Preorder walk: the node first, then each child subtree in list order.
     */
    private void dfs(TreeNode root, Consumer<TreeNode> consumer){
        consumer.accept(root);
        List<TreeNode> children = root.getChildren();
        if(children != null){
            for (TreeNode child : children) {
                dfs(child,consumer);
            }
        }
    }

    /**
     * The callback gets the parent's iterator over this node (null for the root); FALSE skips the
     * node's children. A node left with an empty child list after its children are walked becomes
     * a leaf with null children and is stored in ref.
     */
    private void dfs(Iterator iter,TreeNode node, BiFunction<Iterator,TreeNode,Boolean> consumer, RefObject<TreeNode> ref) {
        Boolean apply = consumer.apply(iter, node);
        if(apply){
            List<TreeNode> children = node.getChildren();
             if(children != null){
                 Iterator<TreeNode> iterator = children.iterator();
                 while (iterator.hasNext()){
                     TreeNode child = iterator.next();
                     dfs(iterator,child,consumer,ref);
                 }
                if(node.getChildren().size() == 0){
                    node.setLeaf(true);
                    node.setChildren(null);
                    ref.argvalue = node;
                }
            }
        }
    }



    /**
     * 范围验证
     */
    private  static  class Range{
        private long id = 0;
        private long grp = 0;
        /**
         * Material id, kept only as part of the comparison key.
         */
        private Long material = 0L;
        private BigDecimal startNum;
        private BigDecimal endNum;
        private String combo;
        /**
         * Period range in units of combo; compared only when the type has a period element.
         */
        private int startDate = 0;
        private int endDate = 0;
        /**
         * The grid row, or null for a stored row not shown in the grid, in which case messages
         * name its group instead of a row.
         */
        private DynamicObject dyn;
        private String errInfo;
    }

}
