/*
 * Maintains the exception definitions of one creating organization. A tree lists that
 * organization's exception groups under a root node "0", and clicking a node fills the entry grid
 * with that group's definitions (all of them for the root), sorted by number. Editing the grid
 * sets the page-cache flag isChanged to "1". Closing, refreshing, switching organization or
 * clicking another node then asks whether to save first, and confirmCallBack carries out the
 * chosen path and resets the flag to "0". Saving reloads each row's definition, copies the
 * editable columns onto it and saves all rows in one operation.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.log4j.Logger;

/*******************************************************************************
 * 例外显示
 *******************************************************************************/
public class ExceptionShowPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, BeforeF7SelectListener {

    // 控件ID
    private static final String TOOLBARAP = "toolbarap";
    private static final String SEARCHAP = "searchap";
    private static final String TREEVIEW = "treeview";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_CLOSE = "btnclose";
    private static final String BTN_REFRESH = "btnrefresh";
    private static final String BTN_INIT = "btninit";

    //字段ID
    private static final String CREATEORG = "createorg";
    /**
     * Each grid row mirrors one definition record; DEFINITIONEXCEPTION holds that record's key,
     * which save uses to load it back.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String DEFINITIONEXCEPTION = "definitionexception";
    private static final String ISREDLIGHT = "isredlight";
    private static final String ISYELLOWLIGHT = "isyellowlight";
    private static final String ISGREENLIGHT = "isgreenlight";
    private static final String ISSHOW = "isshow";
    private static final String PRIORITY = "priority";

    // 实体ID
    private static final String MRP_EXCEPTIONGROUP = "mrp_exceptiongroup";
    private static final String MRP_DEFINITIONEXCEPTION = "mrp_definitionexception";

    private static final String NUMBER = "number";
    private static final String STATUS = "status";
    private static final String NAME = "name";
    private static final String ENABLE = "enable";
    private static final String CREATOR = "creator";
    private static final String CREATETIME = "createtime";
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String ISVISIBLE = "isvisible";
    private static final String GROUP = "group";

    /**
     * Used by batchCreateEntry when the numeric sort fails; search logs through a separate kd.bos
     * Log instead.
     */
    private static final Logger log = Logger.getLogger(ExceptionShowPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks arrive in itemClick, while the search box, tree and organization F7 field
        // call back into search, treeNodeClick and beforeF7Select on this same plugin.
        addItemClickListeners(new String[]{TOOLBARAP});

        Search search = (Search) this.getControl(SEARCHAP);
        search.addEnterListener(this);

        TreeView tree = (TreeView) this.getControl(TREEVIEW);
        tree.addTreeNodeClickListener(this);

        BasedataEdit base = (BasedataEdit) this.getControl(CREATEORG);
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getItemKey();
        // Close is handled before the organization check, so the form can be closed even when no
        // organization is chosen.
        if (BTN_CLOSE.equals(operationKey)) {
            // With unsaved edits, closing waits for the "closeandsave" answer, and the view is
            // closed there whichever button is pressed.
            if ("1".equals(this.getPageCache().get("isChanged"))) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeandsave");
                this.getView().showConfirm(
                        ResManager.loadKDString("数据已更改，是否保存？", "ExceptionShowPlugin_57",
                                "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBacks);
            } else {
                this.getView().close();
            }
            return;
        }
        // Refresh and save both need an organization: save reads its primary key for the
        // permission check, and bindTree empties everything without one.
        if (getModel().getValue(CREATEORG) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择创建组织。", "ExceptionShowPlugin_58", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        if (BTN_REFRESH.equals(operationKey)) {
            // Refresh reuses the "createorgchange" callback; when no previous organization is
            // cached there, a Yes saves under the current organization before the tree is rebuilt.
            if ("1".equals(this.getPageCache().get("isChanged"))) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("createorgchange");
                this.getView().showConfirm(
                        ResManager.loadKDString("数据已更改，是否保存？", "ExceptionShowPlugin_57",
                                "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBacks);
            } else {
                bindTree();
            }
        } else if (BTN_SAVE.equals(operationKey)) {
            // Save always asks for confirmation, even when isChanged is "0"; the actual write
            // happens only in confirmCallBack on Yes.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save");
            this.getView().showConfirm(
                    ResManager.loadKDString("是否保存数据？（对应按钮：是、否）", "ExceptionShowPlugin_59",
                            "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBacks);
        } else if (BTN_INIT.equals(operationKey)) {
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // 根据不同操作关联的按钮 给出不同处理
        AbstractOperate op = (AbstractOperate) e.getSource();
        // The "donothing" operation is cancelled when no organization is chosen or when the
        // current user lacks the given permission item for it, checked against this form's app and
        // form IDs.
        if ("donothing".equals(op.getOperateKey())) {
            if (getModel().getValue(CREATEORG) == null) {
                e.setCancel(true);
                return;
            }
            Long orgId = (Long) ((DynamicObject) getModel().getValue(CREATEORG)).getPkValue();
            RequestContext requestContext = RequestContext.get();
            int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(), orgId, getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId(), "0K6+MBJG6TZL");
            // A result of 0 means the check failed; the message names the selected organization.
            if (flag == 0) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("您没有组织：“%s”的初始化权限。", "ExceptionShowPlugin_51", "mpscmm-msplan-formplugin", new Object[0]), ((DynamicObject) getModel().getValue(CREATEORG)).getString(NAME)));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // After "donothing" finishes, the user is asked to confirm initialization, and the answer
        // returns under the "init" callback ID.
        if ("donothing".equals(operateKey)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("init");
            this.getView().showConfirm(
                    ResManager.loadKDString("是否初始化数据？（对应按钮：是、否）", "ExceptionShowPlugin_60",
                            "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBacks);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Each callback ID matches the prompt that raised it. After any branch, isChanged is reset
        // to "0", so answering No drops the pending-edit flag along with the edits.
        String key = mbce.getCallBackId();
        if ("init".equals(key)) {
            if (mbce.getResult() == MessageBoxResult.Yes) {
            }
        } else if ("save".equals(key)) {
            if (mbce.getResult() == MessageBoxResult.Yes) {
                save();
            }
        } else if ("closeandsave".equals(key)) {
            if (mbce.getResult() == MessageBoxResult.Yes) {
                // save reports its outcome only through notifications and returns normally, so the
                // view closes after a failed save as well as a successful one.
                save();
                this.getView().close();
            } else {
                this.getView().close();
            }
        } else if ("createorgchange".equals(key)) {
            // Yes saves the shown rows under the org they were loaded for; either answer reloads
            // the tree for the selected org.
            if (mbce.getResult() == MessageBoxResult.Yes) {
                // Primary key of the organization the grid was loaded for, captured in
                // propertyChanged just before the field switched.
                String oldOrgId = this.getPageCache().get("oldOrgId");
                if (StringUtils.isNotBlank(oldOrgId)) {
                    Object newOrg = getModel().getValue(CREATEORG);
                    AbstractFormDataModel modelData = (AbstractFormDataModel) getModel();
                    // The setValue calls between beginInit and endInit do not fire
                    // propertyChanged. For example, when switching from organization A to B with
                    // edits, the field is set back to A so save checks permission against A, then
                    // restored to B without a rebind or a second prompt.
                    modelData.beginInit();
                    getModel().setValue(CREATEORG, Long.valueOf(oldOrgId));
                    save();
                    getModel().setValue(CREATEORG, newOrg);
                    modelData.endInit();
                } else if (getModel().getValue(CREATEORG) != null) {
                    save();
                }
            }
            // Clearing the key here means a later refresh prompt saves under the current
            // organization rather than a stale one.
            this.getPageCache().put("oldOrgId", "");
            bindTree();
        } else if ("treenodeclick".equals(key)) {
            if (mbce.getResult() == MessageBoxResult.Yes) {
                save();
            }
            IDataModel model = this.getModel();
            // treeNodeClick stored the clicked node ID before showing the prompt, because the
            // original tree event is not available in this callback.
            String currNodeId = this.getPageCache().get("nodeId");
            if (model.getValue(CREATEORG) != null) {
                batchCreateEntry(model, currNodeId);
            }
            setCellBackColor();
        }

        this.getPageCache().put("isChanged", "0");

    }

    /**
     * A denied modify-permission check for the current organization writes nothing. Otherwise
     * every grid row becomes one definition object, and an empty grid passes a zero-length array
     * to the operation.
     */
    private void save() {
        StringBuilder sb = new StringBuilder();
        Long orgId = (Long) ((DynamicObject) getModel().getValue(CREATEORG)).getPkValue();
        RequestContext requestContext = RequestContext.get();
        int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(), orgId, getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId(), "4715a0df000000ac");
        // The caller still resets isChanged to "0" after a denied save.
        if (flag == 0) {
            sb.append(ResManager.loadKDString("您没有当前组织的数据修改权限。", "ExceptionShowPlugin_53", "mpscmm-msplan-formplugin", new Object[0]));
            this.getView().showMessage(sb.toString());
            return;
        }
        IDataModel model = this.getModel();

        //获取页面分录上的策略，放入数组中
        DynamicObject[] objArr = new DynamicObject[model.getEntryRowCount(ENTRYENTITY)];
        for (int i = 0; i < objArr.length; i++) {
            // Loading the stored record, rather than building a new object from the grid, means
            // the saved object keeps its stored values for every field except the six columns
            // copied below.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(((DynamicObject) model.getValue(DEFINITIONEXCEPTION, i)).getPkValue(), MRP_DEFINITIONEXCEPTION);
            objArr[i] = obj;
            objArr[i].set(ISREDLIGHT, model.getValue(ISREDLIGHT, i));
            objArr[i].set(ISYELLOWLIGHT, model.getValue(ISYELLOWLIGHT, i));
            objArr[i].set(ISGREENLIGHT, model.getValue(ISGREENLIGHT, i));
            objArr[i].set(ISSHOW, model.getValue(ISSHOW, i));
            objArr[i].set(PRIORITY, model.getValue(PRIORITY, i));
            objArr[i].set("description", model.getValue("description", i));
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", MRP_DEFINITIONEXCEPTION, objArr, OperateOption.create());
        // Three outcomes: a null result, success, or the operation's own error message shown as
        // is.
        if (operationResult == null) {
            getView().showErrorNotification(ResManager.loadKDString("保存异常，保存结果为空。", "ExceptionShowPlugin_55", "mpscmm-msplan-formplugin", new Object[0]));
        } else if (operationResult.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ExceptionShowPlugin_56", "mpscmm-msplan-formplugin", new Object[0]));
        } else {
            getView().showErrorNotification(operationResult.getMessage());
        }
    }

    /**
     * 将当前组织权限下的第一个组织赋值上去
     */
    private void checkPermission() {
        // When the context's organization ID is 0, nothing is preselected and neither the tree nor
        // the grid is filled.
        Long orgId = RequestContext.get().getOrgId();
        if (orgId != 0) {
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), "mrp_exceptionshow", "47150e89000000ac");
            List<Long> orgIds = result.getHasPermOrgs();
            // Order of preference: the context organization if it is permitted, else the first
            // permitted organization, else the context organization when the user has permission
            // on all organizations. Example: context organization 5 with a permitted list of [3,
            // 7] selects 3.
            if (orgIds.contains(orgId)) {
                getModel().setValue(CREATEORG, orgId);
            } else if (!orgIds.isEmpty()) {
                getModel().setValue(CREATEORG, orgIds.get(0));
            } else if (result.hasAllOrgPerm()) {
                getModel().setValue(CREATEORG, RequestContext.get().getOrgId());
            }
            bindTree();
            // A synthetic click on root node "0" fills the grid with all the organization's
            // definitions. isChanged is not "1" yet, so treeNodeClick loads the rows directly
            // without prompting.
            TreeNodeEvent tne = new TreeNodeEvent("");
            tne.setNodeId("0");
            treeNodeClick(tne);
        }
    }

    /**
     * 新增一个单据控制树
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Resetting the flag after the initial load means the form opens with no pending edits.
        checkPermission();
        this.getPageCache().put("isChanged", "0");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the organization either rebinds at once or, when edits are pending, records the
        // previous organization and defers to the "createorgchange" prompt. Any other field marks
        // the page as edited. Grid loading happens inside beginInit/endInit, so it does not come
        // through here.
        String propertyName = e.getProperty().getName();
        ChangeData[] changeArr = e.getChangeSet();
        if (CREATEORG.equals(propertyName)) {
            for (int i = 0; i < changeArr.length; i++) {
                if ("1".equals(this.getPageCache().get("isChanged"))) {
                    Object oldOrg = changeArr[i].getOldValue();
                    // A cleared previous organization is stored as an empty string, which makes
                    // the callback save under the current organization instead.
                    this.getPageCache().put("oldOrgId", oldOrg == null ? "" : String.valueOf(((DynamicObject) oldOrg).getPkValue()));
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("createorgchange");
                    this.getView().showConfirm(
                            ResManager.loadKDString("数据已更改，是否保存？", "ExceptionShowPlugin_57",
                                    "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, confirmCallBacks);
                } else {
                    bindTree();
                }
            }
        } else {
            // Every non-organization change, including grid cells, flags unsaved edits that later
            // prompts ask about.
            this.getPageCache().put("isChanged", "1");
            setCellBackColor();
        }

    }

    private void setCellBackColor() {
    }

    @Override
    public void search(SearchEnterEvent e) {
        // Each Enter moves to the next matching node. Matches are computed once per new search
        // text and cached as JSON with a running index, so repeated Enters step through them and
        // then report that the search is finished.
        String searchText = e.getText();
        String colsJosnTree = this.getPageCache().get("treeNode1");
        // Without a bound tree (no organization selected), treeNode1 is blank and the search does
        // nothing.
        if (StringUtils.isBlank(colsJosnTree)) {
            return;
        }
        // This default root is used only when the cached tree JSON fails to parse.
        TreeNode rootNode = new TreeNode(null, "0", ResManager.loadKDString("全部", "ExceptionShowPlugin_100", "mpscmm-msplan-formplugin", new Object[0]));
        try {
            rootNode = (TreeNode) SerializationUtils.fromJsonString(colsJosnTree, TreeNode.class);
        } catch (Exception ex) {
            Log log = LogFactory.getLog(ExceptionShowPlugin.class);
            log.error(String.format("字段树解析失败:jsonTree[%s]", colsJosnTree), ex);
        }
        IPageCache pageCache = this.getPageCache();
        String pageId = this.getView().getPageId();
        // Keys are prefixed with the page ID so the cached search state belongs to this form
        // instance.
        String searchNodesCacheKey = pageId + "_searchNodes";
        String matchNodesCacheKey = pageId + "_matchNodes";
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        String searchIndexCacheKey = pageId + "_searchIndex";

        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);

        List<TreeNode> treeNodes;
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // Matches are recomputed when the text differs from the previous search or no match list
        // is cached. bindTree blanks the cached lists, so a rebuilt tree always forces a fresh
        // search.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // Same text as before: the cached list is reused and stepping continues from the
            // stored index.
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }

        // No matches: the empty result is cached again with index 0 and a not-found tip is shown.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到相关项。", "ExceptionShowPlugin_101", "mpscmm-msplan-formplugin", new Object[0]));
        } else {
            TreeView treeView = (TreeView) this.getView().getControl("treeview");
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // Example with three matches: successive Enters select matches 0, 1 and 2 while
                // the index climbs to 3. The fourth Enter shows the finished tip and resets the
                // index to 0, so the fifth selects match 0 again.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    indexCache += 1;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已完成搜索", "ExceptionShowPlugin_102", "mpscmm-msplan-formplugin", new Object[0]));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // With no stored index, the first match is selected and the index is stored as 0.
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Rebuilds the tree for the selected organization. It clears the nodes, the cached search
     * lists and the grid, then adds one child under root "0" for each exception group created by
     * that organization. The tree JSON is cached as treeNode1 for search.
     */
    private void bindTree() {
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        treeView.deleteAllNodes();
        IPageCache pageCache = this.getPageCache();
        String pageId = this.getView().getPageId();
        pageCache.put(pageId + "_matchNodes", "");
        pageCache.put(pageId + "_searchNodes", "");
        // The grid is cleared before the organization check, so a blank organization leaves the
        // tree, the grid and treeNode1 all empty.
        getModel().deleteEntryData(ENTRYENTITY);
        if (getModel().getValue(CREATEORG) == null) {
            getModel().deleteEntryData(ENTRYENTITY);
            this.getPageCache().put("treeNode1", "");
            return;
        }
        Object orgPk = ((DynamicObject) getModel().getValue(CREATEORG)).getPkValue();
        TreeNode rootNode = new TreeNode(null, "0", ResManager.loadKDString("全部", "ExceptionShowPlugin_100", "mpscmm-msplan-formplugin", new Object[0]));
        treeView.addNode(rootNode);
        treeView.setMulti(false);
        rootNode.setIsOpened(true);
        DynamicObject[] col = BusinessDataServiceHelper.load(MRP_EXCEPTIONGROUP, "id,createorg,name",
                new QFilter[]{new QFilter("createorg.id", "=", orgPk)});
        for (int i = 0; i < col.length; i++) {
            DynamicObject obj = col[i];
            // Child node IDs are group primary keys as strings; batchCreateEntry parses them back
            // with Long.valueOf.
            TreeNode childNode = new TreeNode("0", obj.getPkValue().toString(), obj.getString("name"));
            rootNode.addChild(childNode);
        }

        String colsJosnTree = SerializationUtils.toJsonString(rootNode);
        pageCache.put("treeNode1", colsJosnTree);

        // Selects the root node in the control and brings it into view.
        treeView.treeNodeClick("", "0");
        treeView.showNode("");
        treeView.focusNode(rootNode);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // With pending edits, the clicked node ID is parked in the page cache and the reload waits
        // for the "treenodeclick" answer; otherwise the grid is reloaded for that node at once.
        if ("1".equals(this.getPageCache().get("isChanged"))) {
            this.getPageCache().put("nodeId", (String) e.getNodeId());
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("treenodeclick");
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已更改，是否保存？", "ExceptionShowPlugin_57",
                            "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, confirmCallBacks);
        } else {
            IDataModel model = this.getModel();
            String currNodeId = (String) e.getNodeId();
            if (model.getValue(CREATEORG) != null) {
                batchCreateEntry(model, currNodeId);
            }
            setCellBackColor();
        }
    }

    /**
     * 批量生成分录
     */
    private void batchCreateEntry(IDataModel model, String nodeId) {
        Object orgId = ((DynamicObject) model.getValue(CREATEORG)).getPkValue();
        DynamicObject[] col;
        // Node "0" loads every definition of the organization. Any other node ID is parsed as a
        // group primary key, so a non-numeric ID throws NumberFormatException here.
        if ("0".equals(nodeId)) {
            col = BusinessDataServiceHelper.load(MRP_DEFINITIONEXCEPTION,"id,number,name,group,isredlight,isyellowlight,isgreenlight,isshow,priority,description", new QFilter[]{new QFilter("createorg.id", "=", orgId)}, "number");
        } else {
            col = BusinessDataServiceHelper.load(MRP_DEFINITIONEXCEPTION,"id,number,name,group,isredlight,isyellowlight,isgreenlight,isshow,priority,description", new QFilter[]{new QFilter("createorg.id", "=", orgId), new QFilter("group.id", "=", Long.valueOf(nodeId))}, "number");
        }
        model.deleteEntryData(ENTRYENTITY);
        AbstractFormDataModel modelData = (AbstractFormDataModel) getModel();
        // Between beginInit and endInit the batch row creation fires no propertyChanged, so
        // loading does not mark the page as edited. updateView afterwards pushes the new rows to
        // the client.
        modelData.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        try {
            // The query orders by number as text, which puts "10" before "9"; this re-sort
            // compares the numbers as decimals. If a number is not a valid decimal, BigDecimal
            // throws, the error is logged, and the rows are added in whatever order the array then
            // has.
            Arrays.sort(col, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    BigDecimal number1 = new BigDecimal(o1.getString("number"));
                    BigDecimal number2 = new BigDecimal(o2.getString("number"));
                    return number1.compareTo(number2);
                }
            });
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // 批量设置新增的字段值
        for (int i = 0; i < col.length; i++) {
            DynamicObject obj = col[i];
            // Each setter row index equals the array position, so the grid order follows the
            // sorted order.
            vs.set(GROUP, obj.getDynamicObject(GROUP).getPkValue(), i);
            vs.set(NUMBER, obj.getString(NUMBER), i);
            vs.set(NAME, obj.getString(NAME), i);
            vs.set(ISREDLIGHT, obj.getBoolean(ISREDLIGHT), i);
            vs.set(ISYELLOWLIGHT, obj.getBoolean(ISYELLOWLIGHT), i);
            vs.set(ISGREENLIGHT, obj.getBoolean(ISGREENLIGHT), i);
            vs.set(ISSHOW, obj.getBoolean(ISSHOW), i);
            vs.set(PRIORITY, obj.getInt(PRIORITY), i);
            vs.set(DEFINITIONEXCEPTION, obj.getPkValue(), i);
            vs.set("description",obj.getString("description"), i);
        }
        modelData.batchCreateNewEntryRow(ENTRYENTITY, vs);
        modelData.endInit();
        getView().updateView(ENTRYENTITY);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        e.getProperty().getName();
        // Limits the organization picker to organizations where the user holds the same permission
        // item checkPermission uses, so the picker and the preselection agree. With permission on
        // all organizations, no filter is added.
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        RequestContext requestContext = RequestContext.get();
        long userID = Long.parseLong(requestContext.getUserId());
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, this.getView().getFormShowParameter().getAppId(), "mrp_exceptionshow", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter filterOrg = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            formShowParameter.getListFilterParameter().getQFilters().add(filterOrg);
        }
    }
}
