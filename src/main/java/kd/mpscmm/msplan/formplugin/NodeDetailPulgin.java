/*
 * Drives a planning-node detail form with supply settings grouped under supplier-category cards,
 * stock settings, and a default supply list. The panel's display entries (keys ending in "1") hold
 * only the selected card's category, while the saved entries without the suffix keep rows for
 * every category, each tagged with its group. Card clicks, save and failed saves move rows between
 * the two: display rows are appended to the saved entries under the group being left, and the
 * saved rows of the group being entered are copied to the display and then removed. State shared
 * across events lives in the page cache: the selected group and row, the flushed-group list, the
 * card group list, pending stock-row deletions, an org-change flag, and a Base64-serialized map of
 * node id lists returned to the parent on close. After a successful save with a changed org, the
 * data may be merged into another enabled node under the same parent node, and the saved record
 * may then be deleted.
 */
package kd.mpscmm.msplan.formplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One instance is the listener for tab selection, card-row clicks and every F7 lookup registered
 * in registerListener, so all lookups arrive in beforeF7Select and are routed there by control
 * key.
 */
public class NodeDetailPulgin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener, BeforeF7SelectListener {
    // 详细信息页签
    private static final String NODENUMBER = "nodenumber";//供应节点编号
    private static final String STOCKNODENUMBER = "stocknodenumber";//独占节点编号
    private static final String CREATEORG = "createorg";//创建组织
    private static final String DEMANDORG = "demandorg";//需求组织
    private static final String STOCKDEMANDORG = "stockdemandorg";
    private static final String DEFAULTSUPPLY = "defaultsupply";//默认供应来源
    private static final String SUPPLYRATIO = "supplyratio";//默认供应来源-供应比例
    /**
     * Holds the same key as SUPPLYPROPORTION; both name the proportion column of the
     * supplier-settings display entry.
     */
    private static final String SUPPLYPROPORTIONS = "supplyproportion1";// 供应比例
    private static final String SUPPLYTAB = "suppplytab";
    private static final String SPECIALTAB = "specialtab";
    private static final String ADDSUPPLYORG = "addsuppyorg";
    private static final String DELETESUPPYORG = "deletesuppyorg";
    private static final String CARDENTRYFLEXPANELAP = "cardentryflexpanelap";
    // 供应来源厂商分类页签
    private static final String MRP_ORGTPY = "mrp_orgtpy";//供应组织分类
    private static final String ORGTPY = "orgtpy"; //供应组织分类
    /**
     * Used as the card-row field for the category name, as the page-cache key of the Base64 list
     * of groups already flushed to saved entries, and as a style key in setEntityStyle.
     */
    private static final String SUPPLYGROUP = "supplygroup";
    /**
     * Used both as the card-row field holding the category id and as the page-cache key for the
     * category currently shown in the panel.
     */
    private static final String GROUPID = "groupid";
    private static final String SUPPLYORGCARD = "supplyorgcard";
    /**
     * Stores a Base64-serialized map from "groupId_seq" to category name, written before save by
     * entryentityToSupplyOrggroupText and read back into card rows by setSupplyOrgCardValueByEdit.
     */
    private static final String SUPPLYORGGROUPTEXT = "supplyorggrouptext_tag";// 供应厂商分类
    private static final String SUPPLYORGGROUPBASE = "supplyorggroupbase";
    /**
     * Material field of the display entry; MATERIALNUMBERS is the matching field of the saved
     * entry, and setMaterialSetFieldValue derives one from the other by splitting on "1".
     */
    private static final String MATERIALNUMBER = "materialnumber1";//物料编号
    private static final String MATERIALNUMBERS = "materialnumber";//物料编号
    /**
     * Display entry showing the materials of the selected category only; MATERIALENTRYENTITYS
     * keeps the rows of every category, each tagged through MSUPPLYORGGROUP.
     */
    private static final String MATERIALENTRYENTITY = "materialentryentity1";//物料设置
    private static final String MATERIALENTRYENTITYS = "materialentryentity";
    private static final String DEFAULTSUPPLYORG = "defaultsupplyorg";//默认供应商
    /**
     * Display entry for supplier settings of the selected category; SUPPLYORGENTRYENTITYS holds
     * the rows of all categories, tagged through SSUPPLYORGGROUP.
     */
    private static final String SUPPLYORGENTRYENTITY = "supplyorgentryentity1";//供应厂商设置
    private static final String SUPPLYORGENTRYENTITYS = "supplyorgentryentity";
    private static final String SUPPLYORG = "supplyorg1";
    private static final String SUPPLYORGS = "supplyorg";
    private static final String SUPPLYPROPORTION = "supplyproportion1";//管控型供应比例
    private static final String SUPPLYRULE = "supplyrule1";//供应准则
    // 库存设置页签
    private static final String STORAGEORG = "storageorg"; //库存组织
    private static final String PARENTDNYID = "parentdnyid";
    private static final String STOCKSORGENTRENTRYENTITY = "stocksorgentrentryentity";//组织设置分录体
    private static final String STOCKSETUPENTRYENTITY = "stocksetupentryentity";//库存设置分录体
    private static final String STOCKORG = "stockorg";
    private static final String STOCKINDEX = "stockindex";//指定仓位
    private static final String SUPPLYPRIORITY = "supplypriority";//供应次序
    private static final String WASTEWAREHOUSE = "wastewarehouse";//废料仓
    private static final String STOCKNUMBER = "stocknumber";
    private static final String BD_WAREHOUSE = "bd_warehouse";
    private static final String WAREHOUSE_SETUP = "im_warehousesetup";
    private static final String STOCKSETUP = "stocksetup";//库存设置
    private static final String ID = "id";
    private static final String _ID = "_id";
    private static final String MATERIEL = "materiel";//物料
    private static final String STOCK = "stock";//仓库
    private static final String DNY = "dny";//虚拟节点id
    private static final String MATERIELORG = "materialorg";//物料设置中的组织
    private static final String MATERIALSETUP = "materialsetup";//物料设置分录
    private static final String STOCKINDEXS = "stockindexs";//仓位
    private static final String MSUPPLYORGGROUP = "msupplyorggroup";//物料设置供应厂商分类
    /**
     * Page-cache key of the last clicked card row, kept as a string and parsed back by
     * setClickFocus and setClickEntiryStyle.
     */
    private static final String ROW = "row";
    private static final String SAVE = "save";
    private static final String SUBMIT = "submit";
    private static final String SSUPPLYORGGROUP = "ssupplyorggroup";//供应厂商设置供应厂商分类
    /**
     * Key in the node-message map listing ids of disabled copies made by saveCopyDny; ALREADYCOPY
     * lists the originals so each node is copied once.
     */
    private static final String COPYID = "copyid";//复制出来的虚拟节点的ID集合
    private static final String PERNODEID = "perNodeId";//节点id
    private static final String NODEDETAILS = "mrp_nodedetails";//节点详细信息实体
    private static final String PRIORITY = "priority";//供应次序
    private static final String STOCKSCALE = "stockscale";//释放比例
    private static final String SHOWENTITY = "showentity";
    private static final String TABAP = "tabap";
    private static final String FC = "fc";
    private static final String BC = "bc";
    private static final String SIGN = "sign";
    private static final String STOCKSUPPLY = "stocksupply";//当从库存供应过来的时候
    private static final String ALL = "all";//从全部进来的值
    private static final String STOCKTYPE = "stocktype";
    private static final String STOCKSTATUS = "stockstatus";
    private static final String BD_INVTYPE = "bd_invtype";
    private static final String BD_INVSTATUS = "bd_invstatus";
    private static final String ENABLE = "enable";//启用
    /**
     * NOW and ADD are keys of the node-message map: ADD collects node ids created in this form
     * session, NOW collects other node ids that were opened and closed.
     */
    private static final String NOW = "now";
    private static final String ADD = "add";
    /**
     * Name of both the custom parameter received from the parent and the page-cache entry; the
     * value is a Base64-serialized Map from these keys to lists of Long ids.
     */
    private static final String NODEMESSAGE = "nodeMessage";
    /**
     * Page-cache flag set while a card click moves rows between display and saved entries; while
     * set, propertyChanged does not delete saved rows of the current group.
     */
    private static final String ISENTRY = "isEntry";
    private static final String STOCKSETUPENTRYENTITYID = "stocksetupentryentityid";
    private static final String ORGSETID = "orgsetid";
    private static final String ALREADYCOPY = "alreadycopy";
    /**
     * putChangeToChache puts an empty list under this key when the model is dirty, so only the
     * key's presence in the node-message map carries information.
     */
    private static final String DATACHANGE = "datachange";
    private static final String ORGSET = "orgset";
    /**
     * Page-cache key through which beforeDeleteRow hands the stock-setup row indexes to
     * afterDeleteRow, which deletes those rows and removes the key.
     */
    private static final String DELEROW = "deleRow";
    private static final String INCLUDCHILD = "isIncludeAllSub";
    private static final String BODTIME = "bodtime";
    private static final String GROUPIDLIST = "groupIdList";
    private static final String CLOSE = "close";
    /**
     * Supply-tab header fields that setEntityFieldValue copies or clears when isSupply is false;
     * STOCKLIST is the stock-tab counterpart used when isSupply is true.
     */
    private List<String> SUPPLYLIST = Lists.newArrayList(DEMANDORG, NODENUMBER, "supplyorggrouptext_tag");
    private List<String> STOCKLIST = Lists.newArrayList(STOCKDEMANDORG, BODTIME, "stocksetup", "stocktype", "stockstatus");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Each control fetched below is cast without a null check, so each key must exist on the
        // form; every F7 registered here is handled by one branch of beforeF7Select.
        super.registerListener(e);
        //页签选择事件
        Tab tab = this.getView().getControl(SUPPLYTAB);
        tab.addTabSelectListener(this);

        //单据操作事件
        addClickListeners(ADDSUPPLYORG, DELETESUPPYORG, SAVE, CARDENTRYFLEXPANELAP, CLOSE);
        //行点击事件
        EntryGrid entryGrid = this.getView().getControl(SUPPLYORGCARD);
        entryGrid.addRowClickListener(this);
        // 物料设置的物料过滤
        BasedataEdit materialnumber = (BasedataEdit) this.getControl(MATERIALNUMBER);
        materialnumber.addBeforeF7SelectListener(this);
        //默认供应设置中供应商过滤
        BasedataEdit defaultsupplyorg = (BasedataEdit) this.getControl(DEFAULTSUPPLYORG);
        defaultsupplyorg.addBeforeF7SelectListener(this);
        // 管控型供应设置中
        // 的供应组织过滤
        BasedataEdit supplyorg = (BasedataEdit) this.getControl(SUPPLYORG);
        supplyorg.addBeforeF7SelectListener(this);
        // 库存组织的过滤
        BasedataEdit storageorg = (BasedataEdit) this.getControl(STORAGEORG);
        storageorg.addBeforeF7SelectListener(this);
        // 可释放库存组织字段过滤
        BasedataEdit stockorg = (BasedataEdit) this.getControl(STOCKORG);
        stockorg.addBeforeF7SelectListener(this);
        // 指定仓位过滤
        BasedataEdit stockindex = (BasedataEdit) this.getControl(STOCKINDEX);
        stockindex.addBeforeF7SelectListener(this);
        // 物料设置中的仓位
        BasedataEdit stockindexs = (BasedataEdit) this.getControl(STOCKINDEXS);
        stockindexs.addBeforeF7SelectListener(this);
        //指定仓库
        BasedataEdit stocknumber = (BasedataEdit) this.getControl(STOCKNUMBER);
        stocknumber.addBeforeF7SelectListener(this);
        //供应厂商分类
        BasedataEdit supplyorggroupbase = (BasedataEdit) this.getControl(SUPPLYORGGROUPBASE);
        supplyorggroupbase.addBeforeF7SelectListener(this);
        // 物料设置中指定仓库的过滤
        BasedataEdit stock = (BasedataEdit) this.getControl(STOCK);
        stock.addBeforeF7SelectListener(this);
        // 详细信息供应组织过滤
        BasedataEdit demandorg = (BasedataEdit) this.getControl(DEMANDORG);
        demandorg.addBeforeF7SelectListener((this));
        // 库存组织的过滤
        BasedataEdit stockdemandorg = (BasedataEdit) this.getControl(STOCKDEMANDORG);
        stockdemandorg.addBeforeF7SelectListener(this);
        // 库存状态和库存类型的过滤
        MulBasedataEdit stockstatus = (MulBasedataEdit) this.getControl(STOCKSTATUS);
        stockstatus.addBeforeF7SelectListener(this);
        MulBasedataEdit stocktype = (MulBasedataEdit) this.getControl(STOCKTYPE);
        stocktype.addBeforeF7SelectListener(this);
    }

    /**
     * Runs in this order on new data: node numbers, parent node id, stock rows disabled, required
     * flags read from the current STOCKSETUP, tab and SIGN setup (which may default STOCKSETUP to
     * "2"), stock type/status defaults, then org defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //配置节点id默认值
        this.setNodeId();
        //库存父亲节点id
        this.setParentDnyId();
        // 设置库存的初始化状态
        this.initStockEnable();
        // 初始化必录的状态
        this.initStockMust();
        //设置页签显示隐藏
        this.setTabStyle();
        //初始化数据模式和库存状态
        this.initStockTypeAndStatus();
        //设置组织的初始值
        this.setOrgField();
    }

    /*
     * 编辑状态下需要将详细、分录中的数据进行缓存，供之后保存使用
     */
    @Override
    public void afterBindData(EventObject e) {
        // The node message is cached for every status, so saveCopyDny, putChangeToChache and
        // beforeClosed later find the map in the page cache.
        super.afterBindData(e);
        // 将节点数据的缓存存值
        putNodeMessageToPageChache();
        //判断是否有权限设置页签
        this.setEnableFiled();
        // Only editing an existing node rebuilds the cards and display entries from stored data;
        // new data was prepared in afterCreateNewData.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            //设置组织的初始值
            this.setOrgField();
            // 单据状态为编辑的时候，需要加载数据
            this.setEditStatusData();
            // 单据状态编辑的时候，需要将数据缓存
            this.setSupplyOrgCardValueByEdit();
            // 缓存中是否存在,并且将信息清除
            this.chacheNeedSaveMessage(0);
            // 点击第一行
            clickRow(0);
            // 供应厂商设置点击事件淘汰之后，获取值得方式需要变化
            this.getPageCache().put(ISENTRY, "1");
            // 物料设置显示分录中的数据填充
            this.backFillShowEntityMessage("materialentryentity", "materialentryentity1", true);
            // 供应厂商设置显示分录中的数据填充
            this.backFillShowEntityMessage("supplyorgentryentity", "supplyorgentryentity1", true);
            //生成虚拟组数据
            this.saveCopyDny();
            //页签显示
            this.setTabStyle();
            //编辑生成节点的时候如果库存的设置是指定仓库则禁用仓库设置的所有字段
            this.setStockSetUpVis();
            // 初始化类型和状态
            this.initStockTypeAndStatus();
            // 数据不变化
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 设置组织的初始值
     */
    private void setOrgField() {
        // 获取需求组织
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(SIGN);
        // 获取从需求类型传递过来的组织
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
        // Only a form opened with SIGN "all" and an orgId parameter gets a preset org, and then
        // both org fields receive the same id; orgId must parse as a long.
        if (ALL.equals(customParam) && orgId != null) {
            this.getModel().setValue(DEMANDORG, Long.parseLong(orgId));
            this.getModel().setValue(STOCKDEMANDORG, Long.parseLong(orgId));
        }
        String orgcon = (String) this.getView().getFormShowParameter().getCustomParam("iseditorg");
        // Any non-null iseditorg parameter locks both org fields, whatever its value.
        if (orgcon != null) {
            this.getView().setEnable(false, new String[]{DEMANDORG, STOCKDEMANDORG});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes each changed field to its handler; fields not named here cause no action.
        String name = e.getProperty().getName();
        //当默认供应来源里的供应比例改变的时候
        if (SUPPLYRATIO.equals(name)) {
            this.checkDefaultSupplyRatio(e, DEFAULTSUPPLY, name);
        } else if (DEMANDORG.equals(name) || STOCKDEMANDORG.equals(name)) {
            this.setDemandOrgValue(e, name);
        } else if (STOCKNUMBER.equals(name)) {
            // 当指定仓库变化的时候设置仓位可修改性
            this.setStockIndexEnable(STOCKSETUPENTRYENTITY, STOCKINDEX);//当指定仓库变化的时候
        } else if (STOCKSETUP.equals(name)) {
            this.setStockEnable();
        } else if (STOCKORG.equals(name)) {
            this.setStockOrgFieldsNull();
        } else if (STORAGEORG.equals(name)) {
            setStocksetupentryentityValue(e);//当可释放库存组织变化的时候需要变化库存设置的可用组织
        } else if (SUPPLYORGGROUPBASE.equals(name)) {
            this.setButtonEdit();
        } else if (MATERIALNUMBER.equals(name) || SUPPLYORG.equals(name) || SUPPLYPROPORTION.equals(name) || SUPPLYRULE.equals(name)) {
            //当物料设置的供应比例发生变化时进行供应比例之和等于1的校验
            if (SUPPLYPROPORTION.equals(name)) {
                this.checkDefaultSupplyRatio(e, SUPPLYORGENTRYENTITY, name);
            }
            //如果一个分类设置了两个物料之后，一个物料被删除了，一个物料没有删除，如果直接将另一个删除会出现数据错误的情况，这个只 是显示，存值的地方还是依照另一个物料进行保存
            if (this.getPageCache().get(ISENTRY) == null) {
                // 详细中物料设置生成的显示分录中的值全部删除掉
                this.deleteSaveEntityMessage(MATERIALENTRYENTITYS, MSUPPLYORGGROUP);
                // 详细中供应厂商设置生成的分录中值删除
                this.deleteSaveEntityMessage(SUPPLYORGENTRYENTITYS, SSUPPLYORGGROUP);
            }
            // Taking the group out of the flushed list makes the next isToSaveEntity call return
            // true, so save flushes the edited display rows again.
            this.deleteChacheGroupListId();
        } else if (STOCK.equals(name)) {
            this.setStockIndexEnable(MATERIALSETUP, STOCKINDEXS);//当物料指定仓库变化的时候
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String subTabKey = event.getTabKey();
        // Entering the special tab re-evaluates the entry buttons against the current category.
        if (SPECIALTAB.equals(subTabKey)) {
            this.setButtonEdit();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (ADDSUPPLYORG.equals(key)) {
            this.openOrgtpy();
        } else if (DELETESUPPYORG.equals(key)) {
            //供应组分组分录的删除：只是针对供应厂商分类分录体的删除，这样就会出现一个问题，就是对于显示分录不动和对应组编码有值的情况下，分类变成空值
            //需要保证点击删除只能删除显示分录的显示行，如果一行都没有，变成供应组是空的行
            //删除显示分录中的静态数据
            this.clearEntity(true);
            // 详细中物料设置生成的显示分录中的值全部删除掉
            this.deleteSaveEntityMessage(MATERIALENTRYENTITYS, MSUPPLYORGGROUP);
            // 详细中供应厂商设置生成的分录中值删除
            this.deleteSaveEntityMessage(SUPPLYORGENTRYENTITYS, SSUPPLYORGGROUP);
            clickRow(0);
        } else if (CARDENTRYFLEXPANELAP.equals(key)) {
            //点击供应厂商分类
            EntryGrid control = this.getControl(SUPPLYORGCARD);
            //获取当前行作为新行
            int[] selectRows = control.getSelectRows();
            int row = selectRows[0];
            //获取之前选择的行
            String befRow = this.getPageCache().get(ROW);
            Boolean isNeedChange = this.chacheNeedSaveMessage(row);
            // 设置当前行和上一行的颜色
            this.setClickEntiryStyle(row, isNeedChange, befRow);
            //直接显示，然后在保存的时候组装数据
            Boolean toSaveEntity = this.isToSaveEntity(isNeedChange);
            // 改变物料设置和供应厂商设置显示分录的值
            this.changeShowToSave(toSaveEntity);
            // 更改点击的供应厂商分类的样式以及分组改变的校验
            this.getPageCache().put(ISENTRY, "1");
            //点击行使供应组织的内容有值，但是注意是显示分录对象，不是的供应组 织对象
            this.setSupplyOrgGroupBaseValue(row);
            //隐藏按钮
            this.setButtonEdit();
            // 需求同事需要把显示分录中的数据清空
            this.clearEntity(isNeedChange);
            //将绑定好的实体中的数据填充到显示分录中
            this.backFillShowEntityMessage(MATERIALENTRYENTITYS, MATERIALENTRYENTITY, isNeedChange);
            //将绑定好的实体中的数据填充到显示分录中
            this.backFillShowEntityMessage(SUPPLYORGENTRYENTITYS, SUPPLYORGENTRYENTITY, isNeedChange);
            // 面板上物料设置中分录的数据清除
            this.deleteSaveEntityMessage(MATERIALENTRYENTITYS, MSUPPLYORGGROUP);
            // 面板上供应厂商设置中分录的数据清除
            this.deleteSaveEntityMessage(SUPPLYORGENTRYENTITYS, SSUPPLYORGGROUP);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // For the save button this records whether the model is dirty before beforeDoOperation
        // rewrites the model; the DELETESUPPYORG test has no effect once the key equals SAVE.
        if (!DELETESUPPYORG.equals(key) && SAVE.equals(key)) {
            this.putChangeToChache();
        }
    }

    /*
     * 供应厂商分类回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The category list returns the picked rows; insertRow adds cards only for ids not yet
        // present.
        if (ORGTPY.equals(actionId) && returnData != null) {
            this.insertRow(returnData);
        } else if (SUPPLYORGGROUPBASE.equals(actionId) && returnData != null) {
            // 供应组分组分录的编辑
            ListSelectedRowCollection ListSelectedRows = ((ListSelectedRowCollection) returnData);
            // 选中的供应组分类是否是之前给的
            boolean equalsBeforeSupplyOrgGroupBase = this.isEqualsBeforeSupplyOrgGroupBase(ListSelectedRows);
            // Reselecting the category already shown, or having no cached category, leaves cards
            // and saved rows unchanged.
            if (equalsBeforeSupplyOrgGroupBase) {
                return;
            }
            // 改变缓存中供应组的设置
            this.changeChacheGroupIdValue(ListSelectedRows);
            // 更改供应厂商分组
            this.setSupplyOrgCardValue(ListSelectedRows);
            // 展示分录影响第一行
            this.setClickFocus(false);
        }
    }

    /*
     * 关闭界面的时候
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Reports back to the parent which node ids this session created or touched, by updating
        // the serialized node-message map.
        super.beforeClosed(e);
        // 获取从主页面传递的是否是新添的虚拟组参数
        Object add = this.getView().getFormShowParameter().getCustomParam(ADD);
        // 存在的值
        String returnData = "";
        String nodeMessage = this.getPageCache().get(NODEMESSAGE);
        // Without a cached node message the parent receives nothing.
        if (nodeMessage == null || nodeMessage.isEmpty()) {
            return;
        } else {
            Map<String, List<Long>> map = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(nodeMessage);
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            // An unsaved record (pk null or 0) has no id to report, so nothing is returned.
            if (pkValue == null || pkValue == 0) {
                return;
            }
            List<Long> list = map.get(ADD);
            // The ADD parameter marks a node created from the parent; its id is appended to the
            // ADD list, creating the list on first use.
            if (add != null) {
                if (list == null) {
                    list = new ArrayList<>(8);
                    list.add(pkValue);
                    map.put(ADD, list);
                } else {
                    list.add(pkValue);
                }
            } else {
                // Other nodes go to NOW unless already in ADD or NOW; e.g. map {add:[5]}: pk 7
                // gives now:[7], while pk 5 leaves the map as it was.
                List<Long> now = map.get(NOW);
                if (list == null || !list.contains(pkValue)) {
                    if (now != null) {
                        if (!now.contains(pkValue)) {
                            now.add(pkValue);
                        }
                    } else {
                        now = new ArrayList<>(8);
                        now.add(pkValue);
                        map.put(NOW, now);
                    }
                }
            }
            returnData = SerializationUtils.serializeToBase64(map);
            // The whole map is returned re-serialized, so keys such as COPYID and DATACHANGE
            // written earlier also reach the parent.
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 保存前：将供应厂商分类、显示分录和组织设置的数据整理到实体中
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        // updateCache is called before any field is read, so the values collected below reflect
        // the model at the moment of the operation.
        this.getModel().updateCache();
        // Save prepares the model in order: card rows to text, the non-mrp default-supply check,
        // the flush of the current group's display rows, the enable state, then the stock show
        // entity.
        if (SAVE.equals(key)) {
            //将供应厂商设置中的设置值存到界面上厂商分类中
            this.entryentityToSupplyOrggroupText();
            //是否存在值，存在值就需要改变
            this.isNotMrpSetValue(formOperate);
            // Passing true flushes the display rows of the current category unless that group is
            // already in the flushed list.
            Boolean toSaveEntity = this.isToSaveEntity(true);
            // A stock-side form in edit status skips the flush, so the supply display rows are not
            // written to saved entries.
            if (STOCKSUPPLY.equals(this.getView().getFormShowParameter().getCustomParam(SIGN)) && this.getView().getFormShowParameter().getStatus().name().equals(OperationStatus.EDIT.name())) {
                toSaveEntity = false;
            }
            this.changeShowToSave(toSaveEntity);
            //设置状态
            this.setSaveState();
            // Stock-side and all-tab forms rebuild SHOWENTITY from the org settings and stock
            // setup rows before saving.
            if (STOCKSUPPLY.equals(this.getView().getFormShowParameter().getCustomParam(SIGN)) || ALL.equals(this.getView().getFormShowParameter().getCustomParam(SIGN))) {
                //将组织中的设置值对应到显示分录中
                this.changOrAndStockToShowentity();
            }
        }
    }

    /*
     * 非mrp应用时默认供应来源为空则清空需求组织
     */
    private void isNotMrpSetValue(FormOperate formOperate) {
        // Outside the mrp app an empty default-supply list also empties DEMANDORG on the record.
        if (!"mrp".equals(this.getView().getFormShowParameter().getAppId())) {
            // 移除没有的行数据
            this.getModel().clearNoDataRow();
            // 默认供应处的数据
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(DEFAULTSUPPLY);
            // 当前的供应来源没有值的时候
            if (dynamicObjectCollection.size() == 0) {
                // 默认供应来源为零的时候
                this.getModel().getDataEntity(true).set(DEMANDORG, null);
                // 获取操作参数
                formOperate.getOption().setVariableValue("isNew", "1");
            }
        }
    }

    /**
     * 保存完成之后，如果组织发生了变化，将另一页签的数据同步保存，需要时删除当前保存的节点数据
     *
     * @param e 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Handles the save result: success may merge the record into another node, failure undoes
        // the flush done in beforeDoOperation.
        super.afterDoOperation(e);
        // 事件
        String operateKey = e.getOperateKey();
        // 操作结果
        OperationResult operationResult = e.getOperationResult();
        // 保存
        if (SAVE.equals(operateKey) && operationResult != null) {
            // 成功
            if (operationResult.isSuccess()) {
                // 当前页面状态
                String name = this.getView().getFormShowParameter().getStatus().name();
                // 新建生成或者原先就存在
                if (OperationStatus.ADDNEW.name().equals(name) || OperationStatus.EDIT.name().equals(name)) {
                    // orgchange is set by setDemandOrgValue when an org field changes in a form
                    // not opened with SIGN "all".
                    if (this.getPageCache().get("orgchange") != null) {
                        // 剩余的库存设置和组织设置的保存
                        boolean isDel = this.setOtherTabValue(name);
                        if (isDel) {
                            // 保存成功后实体的id列表
                            List<Object> successPkIds = operationResult.getSuccessPkIds();
                            // 删除原先的节点数据
                            DeleteServiceHelper.delete(getNodeDnyType(), successPkIds.toArray());
                        }
                        this.getPageCache().remove("orgchange");
                        this.getModel().setDataChanged(false);
                    }
                }
            } else {
                // Removing the current group from the flushed list lets the retry flush the
                // display rows again.
                String supplyOrgGroupBaseId = this.getSupplyOrgGroupBase();
                List<String> changeGroupIdList = this.getChangeGroupIdListChache();
                if (changeGroupIdList.contains(supplyOrgGroupBaseId)) {
                    changeGroupIdList.remove(supplyOrgGroupBaseId);
                    this.getPageCache().put(SUPPLYGROUP, SerializationUtils.serializeToBase64(changeGroupIdList));
                }
                // 详细中物料设置生成的显示分录中的值全部删除掉
                this.deleteSaveEntityMessage(MATERIALENTRYENTITYS, MSUPPLYORGGROUP);
                // 详细中供应厂商设置生成的分录中值删除
                this.deleteSaveEntityMessage(SUPPLYORGENTRYENTITYS, SSUPPLYORGGROUP);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 事件源
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String key = basedataEdit.getKey();
        if (MATERIALNUMBER.equals(key)) {
            //物料设置物料过滤
            this.setBaseDataFilter(e, MATERIALENTRYENTITYS, MATERIALNUMBERS);
        } else if (DEFAULTSUPPLYORG.equals(key)) {
            //默认供应厂商过滤
            this.setBaseDataFilter(e, DEFAULTSUPPLY, DEFAULTSUPPLYORG);
        } else if (SUPPLYORG.equals(key)) {
            //供应厂商设置中供应组织过滤
            this.setBaseDataFilter(e, SUPPLYORGENTRYENTITY, SUPPLYORG);
        } else if (STORAGEORG.equals(key)) {
            this.setBaseDataFilter(e, STOCKSORGENTRENTRYENTITY, STORAGEORG);
        } else if (STOCKORG.equals(key)) {
            // Offered stock orgs are limited to the storage orgs in the org-settings entry.
            this.setStockOrgFilter(e);
        } else if (STOCKNUMBER.equals(key)) {
            this.setStockNumberFilter(e);
        } else if (STOCKINDEX.equals(key)) {
            // The location lookup is limited to locations of the warehouse set on the current
            // stock-setup row.
            this.setStockIndexFilter(e, STOCKSETUPENTRYENTITY, STOCKNUMBER);
        } else if (STOCK.equals(key)) {
            // The warehouse in material setup is limited to warehouses of that row's material org.
            this.setWareStockFilter(e, MATERIALSETUP, MATERIELORG);
        } else if (STOCKINDEXS.equals(key)) {
            this.setStockIndexFilter(e, MATERIALSETUP, STOCK);
        } else if (SUPPLYORGGROUPBASE.equals(key)) {
            this.setSupplyOrgGroupBaseFilter(e);
        } else if (DEMANDORG.equals(key) || STOCKDEMANDORG.equals(key)) {
            // Offers only orgs not already used by enabled nodes under the same parent node.
            this.setDemandOrgFilter(e, key);
        } else if (STOCKTYPE.equals(key) || STOCKSTATUS.equals(key)) {
            this.setStock(e);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row clicks on the card grid follow the same move sequence as the panel click in click(),
        // then clear ISENTRY at the end.
        int row = evt.getRow();
        CardEntry source = (CardEntry) evt.getSource();
        String key = source.getKey();
        if (SUPPLYORGCARD.equals(key)) {
            //设置样式
            this.setEntityStyle(row, false);
            // 将原先的表体单元中的行数据保存并且删除
            Boolean isNeedChange = this.chacheNeedSaveMessage(row);
            //直接显示，然后在保存的时候组装数据
            Boolean toSaveEntity = this.isToSaveEntity(isNeedChange);
            // 改变物料设置和供应厂商设置显示分录的值
            this.changeShowToSave(toSaveEntity);
            // 更改点击的供应厂商分类的样式以及分组改变的校验
            this.getPageCache().put(ISENTRY, "1");
            //点击行使供应组织的内容有值
            this.setSupplyOrgGroupBaseValue(row);
            this.setButtonEdit();
            // 需求同事需要把显示分录中的数据清空
            this.clearEntity(isNeedChange);
            //将绑定好的实体中的数据填充到显示分录中
            this.backFillShowEntityMessage(MATERIALENTRYENTITYS, MATERIALENTRYENTITY, isNeedChange);
            //将绑定好的实体中的数据填充到显示分录中
            this.backFillShowEntityMessage(SUPPLYORGENTRYENTITYS, SUPPLYORGENTRYENTITY, isNeedChange);
            // 面板上物料设置中分录的数据清除
            this.deleteSaveEntityMessage(MATERIALENTRYENTITYS, MSUPPLYORGGROUP);
            // 面板上供应厂商设置中分录的数据清除
            this.deleteSaveEntityMessage(SUPPLYORGENTRYENTITYS, SSUPPLYORGGROUP);
            // Clearing ISENTRY afterwards lets later user edits in the display entries trigger the
            // saved-row cleanup in propertyChanged.
            this.getPageCache().remove(ISENTRY);
        }
    }

    /*
     * 实体类型
     */
    public DynamicObjectType getNodeDnyType() {
        // A new empty object is created only to obtain the node-details type used for loading and
        // deleting node records.
        return (DynamicObjectType) ORM.create().newDynamicObject(NODEDETAILS).getDynamicObjectType();
    }

    /**
     * 设置不同的点击样式
     *
     * @param row        行
     * @param isper      是否为前一行
     */
    private void setEntityStyle(int row, boolean isper) {
        // Sends a row index and a map of style properties to the card grid through the client
        // proxy method setCustomProperties.
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        Object[] objects = new Object[2];
        Map<String, Map<String, String>> mapEntry = new HashMap<>();
        Map<String, String> map = new HashMap<>(8);
        Map<String, String> map1 = new HashMap<>(8);
        objects[0] = row;
        // The row being entered gets an FC value on the group label and a BC value of White on the
        // panel; a row being left gets an FC value of Black and an empty panel map.
        if (!isper) {
            map.put(FC, "#5582F3");
            map1.put(BC, "White");
            mapEntry.put(CARDENTRYFLEXPANELAP, map1);
            mapEntry.put(SUPPLYGROUP, map);
            objects[1] = mapEntry;
        } else {
            map.put(FC, "Black");
            mapEntry.put(CARDENTRYFLEXPANELAP, map1);
            mapEntry.put(SUPPLYGROUP, map);
            objects[1] = mapEntry;
        }
        proxy.invokeControlMethod(SUPPLYORGCARD, "setCustomProperties", objects);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        // Adding a card row selects it automatically only when it is the first card, through
        // setClickFocus(true).
        if (SUPPLYORGCARD.equals(name)) {
            this.setClickFocus(true);
        } else if (STOCKSETUPENTRYENTITY.equals(name)) {
            // A new stock-setup row inherits the previous row's STOCKORG.
            this.setNextRowOrgValue(e);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        // Before storage-org rows are deleted, the stock-setup rows that use those orgs are found
        // and their indexes cached for afterDeleteRow.
        if (STOCKSORGENTRENTRYENTITY.equals(name)) {
            this.checkQuote(e.getRowIndexs());
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        // After a card row is deleted, its saved rows, its cached ids and the shown category are
        // cleared.
        if (SUPPLYORGCARD.equals(name)) {
            this.deleteSaveEntityMessage(MATERIALENTRYENTITYS, MSUPPLYORGGROUP);
            this.deleteSaveEntityMessage(SUPPLYORGENTRYENTITYS, SSUPPLYORGGROUP);
            this.deleteChacheGroupListId();
            this.getModel().setValue(SUPPLYORGGROUPBASE, null);
        } else if (STOCKSORGENTRENTRYENTITY.equals(name)) {
            String delerow = this.getPageCache().get(DELEROW);
            if (delerow != null) {
                // Reads the literal "deleRow", the same key as DELEROW, and turns the cached index
                // list into the int array deleteEntryRows expects.
                List<Integer> list = (List<Integer>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("deleRow"));
                int[] ints = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    ints[i] = list.get(i);
                }
                // Indexes were computed from the stock-setup entry, which the storage-org deletion
                // does not touch, so they still point at the same rows.
                this.getModel().deleteEntryRows(STOCKSETUPENTRYENTITY, ints);
                this.getPageCache().remove("deleRow");
            }
        }
    }

    /**
     * 设置保存后的状态：
     * 新建时如果同一虚拟节点下已存在启用的相同组织数据，当前数据设为不启用
     */
    private void setSaveState() {
        // Applies only to new records not opened with SIGN "all"; a new record becomes disabled
        // when another enabled node under the same parent already carries the same org.
        String sign = (String) this.getView().getFormShowParameter().getCustomParam(SIGN);
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && !ALL.equals(sign)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String parentdnyid = dataEntity.getString(PARENTDNYID);
            // 需求组织
            String org = DEMANDORG;
            String qfField = DEMANDORG;
            if (!STOCKSUPPLY.equals(sign)) {
                org = STOCKDEMANDORG;
            } else {
                qfField = STOCKDEMANDORG;
            }
            DynamicObject dynamicObject = dataEntity.getDynamicObject(qfField);
            if (dynamicObject != null) {
                Long id = dynamicObject.getLong(ID);
                // 根据组织和虚拟节点id进行基础数据的查询
                DynamicObject dynamicObject1 = QueryServiceHelper.queryOne(NODEDETAILS, ID,
                        new QFilter[]{
                                new QFilter(org, "=", id)
                                        .and(ENABLE, "=", "1")
                                        .and(PARENTDNYID, "=", parentdnyid)});
                // Any matching enabled node makes the new record disabled with ENABLE "0"; without
                // a match ENABLE keeps its value.
                if (dynamicObject1 != null) {
                    // 启用状态为否
                    dataEntity.set(ENABLE, "0");
                }
            }
        }
    }

    /*
     * 数据类和状态的过滤
     */
    private void setStock(BeforeF7SelectEvent e) {
        // Turns off setF7ClickByFilter for the stock type and status lookups; no filter is added.
        ListShowParameter stockParameter = (ListShowParameter) e.getFormShowParameter();
        stockParameter.setF7ClickByFilter(false);
    }

    /**
     * 设置当前行和上一行的颜色
     *
     * @param row         当前Index
     * @param isNeedChange 是否改变
     * @param befRow      之前的Index
     */
    private void setClickEntiryStyle(int row, boolean isNeedChange, String befRow) {
        // Repaints only when the group changed; a missing previous row defaults to row 0, so row 0
        // is repainted as the previous one.
        int berRow = 0;
        if (isNeedChange) {
            if (befRow != null) {
                berRow = Integer.parseInt(befRow);
            }
            this.setEntityStyle(berRow, true);//上一行
            this.setEntityStyle(row, false);
        }
    }

    /*
     * 缓存数据中的节点数据
     */
    private void putNodeMessageToPageChache() {
        // Copies the parent's node message into the page cache, including a null when the
        // parameter is absent.
        String nodeMessage = (String) this.getView().getFormShowParameter().getCustomParam(NODEMESSAGE);
        this.getPageCache().put(NODEMESSAGE, nodeMessage);
    }

    /**
     * 库存设置组织发生变化的时候，库存设置的组织需要变化一致
     */
    private void setStocksetupentryentityValue(PropertyChangedArgs e) {
        // Only the first change in the set is used; the storage org moves from oldValue to
        // newValue.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        // A first-time pick (no old org) changes nothing in stock setup.
        if (oldValue != null) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(STOCKSETUPENTRYENTITY);
            if (entryEntity.size() != 0) {
                for (DynamicObject dynamicObject : entryEntity) {
                    // Every stock-setup row using the old org gets the new org and has its
                    // warehouse, location, priority and waste flag reset; seq is 1-based, so seq 3
                    // becomes row 2.
                    if (dynamicObject.getDynamicObject(STOCKORG) != null && ((DynamicObject) oldValue).getString(ID).equals(dynamicObject.getDynamicObject(STOCKORG).getString(ID))) {
                        int row = dynamicObject.getInt("seq") - 1;
                        // 改变值
                        this.getModel().setValue(STOCKORG, newValue, row);
                        // 设置指定仓库为空
                        this.getModel().setValue(STOCKNUMBER, null, row);
                        this.getModel().setValue(STOCKINDEX, null, row);
                        this.getModel().setValue(SUPPLYPRIORITY, 0, row);
                        this.getModel().setValue(WASTEWAREHOUSE, "0", row);
                    }
                }
            }
        }
    }

    /*
     * 如果不是从全部进来的，需要将另一页签的组织数据同步到对应的节点数据
     * 列表日期-组织-虚拟节点编号（数据判断）
     */
    private boolean setOtherTabValue(String status) {
        // Merges the other tab's data into an existing node or splits the record, depending on
        // whether an enabled node with the same org exists under the same parent node.
        boolean isDele = false;
        String sign = (String) this.getView().getFormShowParameter().getCustomParam(SIGN);
        if (!ALL.equals(sign)) {
            // 当前数据
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 父亲节点id
            String parentdnyid = dataEntity.getString(PARENTDNYID);
            // 组织
            String org = DEMANDORG;
            // 组织的字段名
            String qfField = DEMANDORG;
            // 是否是供应节点
            boolean isSupply = true;
            // 这个界面上的组织字段是否需要清除
            boolean isSetNull = false;
            // 克隆工具
            CloneUtils cloneUtils = new CloneUtils(false, true);
            // 不是供应来进来
            if (!STOCKSUPPLY.equals(sign)) {
                org = STOCKDEMANDORG;
                isSupply = false;
            } else {
                qfField = STOCKDEMANDORG;
            }
            // 是编辑并且原先组织有值
            if (OperationStatus.EDIT.name().equals(status)) {
                // 当前这个大的节点
                DynamicObject dynamicObject = dataEntity.getDynamicObject(org);
                if (dynamicObject != null) {
                    // 组织不是空，需要清除界面上的组织数据
                    isSetNull = true;
                }
            }
            // 当前节点的组织
            DynamicObject dynamicObject = dataEntity.getDynamicObject(qfField);
            // Without an org on the current tab nothing is merged and false is returned.
            if (dynamicObject != null) {
                Long id = dynamicObject.getLong(ID);
                // 根据组织和虚拟节点id进行基础数据的查询
                DynamicObject dynamicObject1 = QueryServiceHelper.queryOne(NODEDETAILS, ID,
                        new QFilter[]{
                                new QFilter(org, "=", id)
                                        .and(ENABLE, "=", "1")
                                        .and(PARENTDNYID, "=", parentdnyid)});
                // A matching enabled node receives this tab's fields and entries.
                if (dynamicObject1 != null) {
                    // 组织对应的节点数据
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObject1.get(ID),
                            getNodeDnyType());
                    // 值写入已有节点后，当前保存的节点可以删除
                    isDele = true;
                    // 保存和编辑的区别
                    if (isSetNull) {
                        isDele = false;
                    }
                    // 将组实体和需要的存值方式
                    this.setEntityFieldValue(dataEntity, isSupply, object, isSetNull);
                    // Stock-side data copied into the target also needs its SHOWENTITY rebuilt
                    // from the target's org and stock rows.
                    if (isSupply) {
                        this.changeEntry(object);
                    }
                    // When isSetNull is true the cleared current record is saved together with the
                    // target.
                    if (!isSetNull) {
                        SaveServiceHelper.save(new DynamicObject[]{
                                object
                        });
                    } else {
                        SaveServiceHelper.save(new DynamicObject[]{
                                object,
                                dataEntity
                        });
                    }
                } else {
                    // No node carries this org and the record serves both tabs, so it is split
                    // into two records, one per tab.
                    if (isSetNull) {
                        // 原先组织是有值的，需要新生成一个节点数据，界面上有多少信息就填充多少信息
                        // 克隆当前数据
                        DynamicObject clone = (DynamicObject) cloneUtils.clone(dataEntity);
                        // 然后就是数据界面上供应组织的数据清空(分录中的数据，基础字段,这个是供应节点没有设置组织的值)
                        this.setEntityFieldValue(dataEntity, isSupply, null, isSetNull);
                        // 是否是供应
                        if (STOCKSUPPLY.equals(sign)) {
                            // isSupply is flipped so the clone loses the other half of the fields
                            // that the current record keeps.
                            isSupply = false;
                        } else {
                            isSupply = true;
                        }
                        // 克隆数据的供应组织数据清空
                        this.setEntityFieldValue(clone, isSupply, null, isSetNull);
                        // 保存数据
                        Object[] save = SaveServiceHelper.save(new DynamicObject[]{
                                clone,
                                dataEntity
                        });
                        // 将新生成的虚拟组的数据节点更改成add类型
                        // 获取实体数据缓存中的数据
                        String nodeMessage = (String) this.getPageCache().get(NODEMESSAGE);
                        // 反序列化缓存数据
                        Map<String, List<Long>> map = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(nodeMessage);
                        List<Long> list = map.get(ADD);
                        if (list == null) {
                            list = new ArrayList<>(8);
                        }
                        // 将虚拟组id添加到生成的add集合中
                        list.add((Long) ((DynamicObject) save[0]).getLong(ID));
                        map.put(ADD, list);
                        // 重新更新页面缓存
                        this.getPageCache().put(NODEMESSAGE, SerializationUtils.serializeToBase64(map));
                    }
                }
            }
        }
        return isDele;
    }

    /**
     * 编辑模式下设置库存设置不可修改
     */
    private void setStockSetUpVis() {
        // A STOCKSETUP of "1" disables the appoint-stock entry buttons when an existing node is
        // opened.
        String value = (String) this.getModel().getValue(STOCKSETUP);
        if ("1".equals(value)) {
            this.setAppointStockEnable(false);
        }
    }

    /**
     * @param dataEntity dataEntity
     * @param isSupply   供应节点过来的
     * @param object     binddata对象
     * @param isSetNull  组织是否清空
     */
    public void setEntityFieldValue(DynamicObject dataEntity, boolean isSupply, DynamicObject object, boolean isSetNull) {
        // 原先当前实体
        CloneUtils cloneUtils = new CloneUtils(false, true);
        // Walks every property of the record type and handles only the listed fields and entries.
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        List<String> list = new ArrayList<>(8);
        List<String> entityList = new ArrayList<>(8);
        // isSupply true moves the stock header fields and the four stock entries; false moves the
        // supply header fields and the three supply entries.
        if (isSupply) {
            list.addAll(STOCKLIST);
            entityList.add(STOCKSORGENTRENTRYENTITY);
            entityList.add(STOCKSETUPENTRYENTITY);
            entityList.add(MATERIALSETUP);
            entityList.add(SHOWENTITY);
        } else {
            list.addAll(SUPPLYLIST);
            entityList.add(DEFAULTSUPPLY);
            entityList.add(MATERIALENTRYENTITY);
            entityList.add(SUPPLYORGENTRYENTITY);
        }
        for (IDataEntityProperty dataEntityProperty : properties) {
            String name = dataEntityProperty.getName();
            String alias = dataEntityProperty.getAlias();
            // Entry properties are copied or cleared as whole collections by addDnyToEntity.
            if (dataEntityProperty instanceof EntryProp) {
                // 当前对应实体的属性
                if (entityList.contains(name)) {
                    this.addDnyToEntity(object, name, cloneUtils, dataEntity, isSetNull);
                }
            } else {
                // Only properties with a non-empty alias are considered among the plain fields.
                if (alias != null && !alias.isEmpty()) {
                    if (list.contains(name)) {
                        if (object != null) {
                            // Multi-select fields are rebuilt row by row in setMuBaseData instead
                            // of being assigned directly.
                            if (STOCKTYPE.equals(name) || STOCKSTATUS.equals(name)) {
                                Object muBase = dataEntity.get(name);
                                this.setMuBaseData(object, muBase, name);
                            } else {
                                object.set(name, dataEntity.get(name));
                            }
                        }
                        // 如果组织是空，这个时候是编辑节点出现的
                        if (isSetNull) {
                            dataEntity.set(name, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * 新建和编辑组织的时候，在原先有可释放库存组织的情况下，在未覆盖标准节点对应组织值的时候
     * 需要将组织设置中的可释放库存组织和库存设置--仓库中的可以用组织和仓库一致
     *
     * @param object 选中的组织虚拟组的值。
     */
    private void changeEntry(DynamicObject object) {
        // Builds the target's SHOWENTITY the same way changOrAndStockToShowentity does for the
        // model, but directly on a loaded object.
        object.getDynamicObjectCollection(SHOWENTITY).clear();
        // 将组织设置可以释放库存组织放入到map中
        Map<String, String> orgMap = new HashMap<>(16);
        List<String> list = new ArrayList<>(16);
        // 组织可以释放库存组织集合
        DynamicObjectCollection orgDynamicObjectCollection = object.getDynamicObjectCollection(STOCKSORGENTRENTRYENTITY);
        // 组织设置库存仓位集合
        DynamicObjectCollection stockDynamicObjectCollection = object.getDynamicObjectCollection(STOCKSETUPENTRYENTITY);
        // 生成id
        long[] longs = DB.genGlobalLongIds(orgDynamicObjectCollection.size());
        int l = 0;
        for (DynamicObject dynamicObject : orgDynamicObjectCollection) {
            // 如果储存组织为空继续向下执行
            if (dynamicObject.getDynamicObject(STORAGEORG) == null) {
                continue;
            }
            // A row without a pk gets its id before the pk is written into the map value, so
            // ORGSETID points to the id that will be saved.
            if (dynamicObject.getLong(ID) == 0) {
                // 重新设置主键
                dynamicObject.set(ID, longs[l]);
            }
            // 表明存储组织设置不相同的字段
            String value = dynamicObject.getPkValue() + "|" + dynamicObject.getString(PRIORITY) + "|" + dynamicObject.getString(STOCKSCALE);
            String key = dynamicObject.getDynamicObject(STORAGEORG).getString(ID);
            orgMap.put(key, value);
            l++;
        }
        // 收集库存设置中的可用组织
        for (DynamicObject dynamicObject : stockDynamicObjectCollection) {
            if (dynamicObject.getDynamicObject(STOCKORG) == null) {
                continue;
            }
            list.add(dynamicObject.getDynamicObject(STOCKORG).getString(ID));
        }
        // 库存设置为空或者之前也没有设置库存设置的值
        if (list.size() == 0 && orgMap.size() != 0) {
            // 行索引
            int i = 0;
            for (Entry<String, String> mapEntry : orgMap.entrySet()) {
                // 生成对应的行数
                DynamicObject dynamicObject = object.getDynamicObjectCollection(SHOWENTITY).addNew();
                // 设置值
                this.setShowEntityValue_dyn(mapEntry, dynamicObject);
                i++;
            }
        } else {// 库存设置有值的情况下分情况，
            // 生成id
            long[] longs_stock = DB.genGlobalLongIds(stockDynamicObjectCollection.size());
            int s = 0;
            // The map is a HashMap, so show rows follow hash order, not the order of the
            // org-settings entry.
            for (Entry<String, String> mapEntry : orgMap.entrySet()) {
                // 当前组织id
                String key = mapEntry.getKey();
                // A storage org used by stock-setup rows gets one show row per such row; an org
                // without stock rows still gets one row with org values only.
                if (list.contains(key)) {
                    for (DynamicObject dynamicObject : stockDynamicObjectCollection) {
                        if (dynamicObject.getDynamicObject(STOCKORG) == null) {
                            continue;
                        }
                        // 存储 组织可释放组织一致
                        String orgId = dynamicObject.getDynamicObject(STOCKORG).getString(ID);
                        // 进行存值
                        if (key.equals(orgId)) {
                            // 生成库存展示分录行数
                            DynamicObject dynamicObject1 = object.getDynamicObjectCollection(SHOWENTITY).addNew();
                            // The copied columns come from the fields on the form's stock-setup
                            // grid.
                            EntryGrid entryGrid = (EntryGrid) this.getControl(STOCKSETUPENTRYENTITY);
                            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                            for (FieldEdit fieldEdit : fieldEdits) {
                                // 字段key
                                String fieldKey = fieldEdit.getFieldKey();
                                if (!STOCKORG.equals(fieldKey)) {
                                    // fieldKey + 1 concatenates the digit, e.g. "stocknumber"
                                    // becomes the show-entry field "stocknumber1".
                                    dynamicObject1.set(fieldKey + 1, dynamicObject.get(fieldKey));
                                }
                            }
                            // 设置组织设置数据
                            this.setShowEntityValue_dyn(mapEntry, dynamicObject1);
                            // 设置对应的主键
                            if (dynamicObject.getLong(ID) == 0) {
                                // 重新设置主键
                                dynamicObject.set(ID, longs_stock[s]);
                            }
                            // 设置对应库存设置的id
                            dynamicObject1.set(STOCKSETUPENTRYENTITYID, dynamicObject.getPkValue());
                            s++;
                        }
                    }
                } else {
                    // 生成库存展示分录行数
                    DynamicObject dynamicObject1 = object.getDynamicObjectCollection(SHOWENTITY).addNew();
                    this.setShowEntityValue_dyn(mapEntry, dynamicObject1);
                }
            }
        }
    }

    /*
     * 设置多选基础资料的值
     */
    private void setMuBaseData(DynamicObject dataEntity, Object muBases, String name) {
        // The target collection is emptied and rebuilt with one row per source item, each with a
        // fresh pkid; a null source leaves the target empty.
        MulBasedataDynamicObjectCollection muBase = (MulBasedataDynamicObjectCollection) muBases;
        MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) dataEntity.get(name);
        dynamicObjects.clear();
        long longs[] = new long[0];
        if (muBases != null) {
            longs = DB.genGlobalLongIds(muBase.size());
        }
        if (muBase != null) {
            int i = 0;
            for (DynamicObject basedataDynamicObject : muBase) {
                DynamicObject dynamicObject = dynamicObjects.addNew();
                dynamicObject.set("pkid", longs[i]);
                dynamicObject.set("fbasedataid", basedataDynamicObject);
                dynamicObject.set("fbasedataid_id", basedataDynamicObject.get("fbasedataid_id"));
                i++;
            }
        }
    }

    /**
     * 分录数据的设置
     *
     * @param object     需要设置实体的对象
     * @param sign       实体字段名称
     * @param cloneUtils 克隆工具类
     * @param dataEntity 当前实体
     * @param isSetNull  供应节点|库存节点是否清除数据
     */
    private void addDnyToEntity(DynamicObject object, String sign, CloneUtils cloneUtils, DynamicObject dataEntity, boolean isSetNull) {
        // With a target, its entry is replaced by clones of the current rows, each given a new id;
        // without a target, only the clearing applies.
        if (object != null) {
            // 界面上的实体集合
            DynamicObjectCollection dynamicObjectCollection1 = object.getDynamicObjectCollection(sign);
            dynamicObjectCollection1.clear();
            // 当前界面上的分录实体集合
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(sign);
            int i = 0;
            long[] longs = new long[0];
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
                longs = DB.genGlobalLongIds(dynamicObjectCollection.size());
            }
            if (dynamicObjectCollection != null) {
                for (DynamicObject dynamicObject1 : dynamicObjectCollection) {
                    // 克隆的数据
                    DynamicObject clone = (DynamicObject) cloneUtils.clone(dynamicObject1);
                    // 重新生成id
                    clone.set(ID, longs[i]);
                    // 将克隆的数据加入目标分录
                    dynamicObjectCollection1.add(i, clone);
                    i++;
                }
            }
            // 需要清除当前分录数据
            if (isSetNull && dynamicObjectCollection != null) {
                dynamicObjectCollection.clear();
            }
        } else {
            // 界面上的实体集合
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(sign);
            if (isSetNull && dynamicObjectCollection != null) {
                dynamicObjectCollection.clear();
            }
        }
    }

    /**
     * 当库存设置组织被删除了，库存设置中也需要将对应的数据进行变化。
     *
     * @param rowIndexs 删除的Index
     */
    private void checkQuote(int[] rowIndexs) {
        // Collects the storage org ids of the rows about to be deleted, then every stock-setup row
        // using one of them; e.g. deleting the org row for org 100 caches the index of each row
        // whose STOCKORG is 100.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(STOCKSORGENTRENTRYENTITY);
        List<String> list = new ArrayList<>(8);
        for (int i : rowIndexs) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            DynamicObject dynamicObject1 = dynamicObject.getDynamicObject(STORAGEORG);
            if (dynamicObject1 != null) {
                String string = dynamicObject.getDynamicObject(STORAGEORG).getString(ID);
                list.add(string);
            }
        }
        DynamicObjectCollection stocksetupentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(STOCKSETUPENTRYENTITY);
        List<Integer> intList = new ArrayList<>(8);
        for (DynamicObject dynamicObjec : stocksetupentryentity) {
            DynamicObject dynamicObject = dynamicObjec.getDynamicObject(STOCKORG);
            if (dynamicObject != null && list.contains(dynamicObject.getString(ID))) {
                intList.add(dynamicObjec.getInt("seq") - 1);
            }
        }
        // The list is cached even when empty; afterDeleteRow then deletes no rows.
        this.getPageCache().put(DELEROW, SerializationUtils.serializeToBase64(intList));
    }

    /*
     * 初始化数据类型和状态
     */
    private void initStockTypeAndStatus() {
        // Every SIGN except "supplyorg" and a missing one preloads stock type and status.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(SIGN);
        if (customParam != null && !SUPPLYORGS.equals(customParam)) {
            Object[] invtypePkId = this.getStockPkId(BD_INVTYPE);
            Object[] invstatusPkId = this.getStockPkId(BD_INVSTATUS);
            MulBasedataDynamicObjectCollection stocktype = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity(true).get(STOCKTYPE);
            MulBasedataDynamicObjectCollection stockstatus = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity(true).get(STOCKSTATUS);
            // Defaults are filled only when both fields are empty, so a stored choice in either is
            // kept.
            if (stocktype.size() == 0 && stockstatus.size() == 0) {
                this.getModel().setValue(STOCKTYPE, invtypePkId);
                this.getModel().setValue(STOCKSTATUS, invstatusPkId);
            }
        }
    }

    /**
     * 获取库存状态和库存类型的pkId
     *
     * @param sign 标志
     * @return 库存的pkId的Obj数组
     */
    private Object[] getStockPkId(String sign) {
        // The "1" = 1 filter matches every record, so the array holds the id of every record of
        // the given entity.
        DynamicObjectCollection queryInvtype = QueryServiceHelper.query(sign, ID, new QFilter[]{
                new QFilter("1", "=", 1)
        });
        Object[] pkId = new Object[queryInvtype.size()];
        for (int i = 0; i < queryInvtype.size(); i++) {
            pkId[i] = queryInvtype.get(i).getLong(ID);
        }
        return pkId;
    }

    /*
     * 保存数据
     */
    private void putChangeToChache() {
        // Requires the node message to be cached; the map is re-serialized whether or not
        // DATACHANGE was added.
        String nodeMessage = this.getPageCache().get(NODEMESSAGE);
        Map<String, List<Long>> map = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(nodeMessage);
        if (this.getModel().getDataChanged()) {
            // id的list
            List<Long> list = new ArrayList<>(8);
            map.put(DATACHANGE, list);
        }
        this.getPageCache().put(NODEMESSAGE, SerializationUtils.serializeToBase64(map));
    }

    //设置隐藏页签
    private void setTabStyle() {
        // Configures the tab bar and the SIGN field from how the form was opened.
        Tab tab = (Tab) this.getControl(TABAP);
        Map<String, Object> ctrl = new HashMap<>(8);
        // 获取从哪个界面传递的参数
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(SIGN);
        // 如果不是从全部数据中入库
        if (!ALL.equals(customParam)) {
            //只显示一个界面
            ctrl.put("hideNav", true);
            // The stock side activates its tab and makes stock type, status and stock org
            // required; any other non-all opening is treated as supply.
            if (customParam != null && STOCKSUPPLY.equals(customParam)) {
                // 激活页签
                tab.activeTab(STOCKSUPPLY);
                // 激活界面
                this.getModel().setValue(SIGN, STOCKSUPPLY);
                this.setStockTypeAndStatusIsMust(STOCKTYPE, true);
                this.setStockTypeAndStatusIsMust(STOCKSTATUS, true);
                this.setOrgIsMust(STOCKDEMANDORG, true);
            } else {
                this.getModel().setValue(SIGN, "supplyorg");
                this.setOrgIsMust(DEMANDORG, true);
            }
        } else {
            // The all view defaults STOCKSETUP to "2" when empty and requires the fields of both
            // tabs.
            this.getModel().setValue(SIGN, "all");
            if (this.getModel().getValue(STOCKSETUP) == null) {
                this.getModel().setValue(STOCKSETUP, "2");
            }
            this.setStockTypeAndStatusIsMust(STOCKTYPE, true);
            this.setStockTypeAndStatusIsMust(STOCKSTATUS, true);
            this.setOrgIsMust(STOCKDEMANDORG, true);
            this.setOrgIsMust(DEMANDORG, true);
        }
        this.getView().updateControlMetadata(TABAP, ctrl);
    }

    /**
     * Orgs already held by enabled nodes under the same parent node are excluded from the org
     * lookup.
     */
    private void setDemandOrgFilter(BeforeF7SelectEvent e, String sign) {
        // 先将已经存在的组织进行删除
        List<Long> existOrg = getExistOrg(sign);
        QFilter existOrgFilter = new QFilter("id", "not in", existOrg);
        ListShowParameter demandOrgParameter = (ListShowParameter) e.getFormShowParameter();
        demandOrgParameter.getListFilterParameter().setFilter(existOrgFilter);
    }

    /**
     * 恢复组织设置的仓库设置的数据
     */
    private void changOrAndStockToShowentity() {
        // Rebuilds SHOWENTITY in the model from org settings and stock setup; the old rows are
        // deleted first so repeated saves do not add up rows.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        this.getModel().deleteEntryData(SHOWENTITY);
        // 将组织设置可以释放库存组织放入到map中
        Map<String, String> orgMap = new HashMap<>(16);
        List<String> list = new ArrayList<>(16);
        // 组织可以释放库存组织集合
        DynamicObjectCollection orgDynamicObjectCollection = dataEntity.getDynamicObjectCollection(STOCKSORGENTRENTRYENTITY);
        // 组织设置库存仓位集合
        DynamicObjectCollection stockDynamicObjectCollection = dataEntity.getDynamicObjectCollection(STOCKSETUPENTRYENTITY);
        // 生成id
        long[] longs = DB.genGlobalLongIds(orgDynamicObjectCollection.size());
        int l = 0;
        for (DynamicObject dynamicObject : orgDynamicObjectCollection) {
            // 如果储存组织为空继续向下执行
            if (dynamicObject.getDynamicObject(STORAGEORG) == null) {
                continue;
            }
            if (dynamicObject.getLong(ID) == 0) {
                // 重新设置主键
                dynamicObject.set(ID, longs[l]);
            }
            // 表明存储组织设置不相同的字段
            String value = dynamicObject.getPkValue() + "|" + dynamicObject.getString(PRIORITY) + "|" + dynamicObject.getString(STOCKSCALE);
            String key = dynamicObject.getDynamicObject(STORAGEORG).getString(ID);
            orgMap.put(key, value);
            l++;
        }
        // 收集库存设置中的可用组织
        for (DynamicObject dynamicObject : stockDynamicObjectCollection) {
            if (dynamicObject.getDynamicObject(STOCKORG) == null) {
                continue;
            }
            list.add(dynamicObject.getDynamicObject(STOCKORG).getString(ID));
        }
        // 如果库存设置字段为空
        if (list.size() == 0 && orgMap.size() != 0) {
            // 生成对应的行数
            this.getModel().batchCreateNewEntryRow(SHOWENTITY, orgMap.size());
            // 行索引
            int i = 0;
            for (Entry<String, String> mapEntry : orgMap.entrySet()) {
                // 设置值
                this.setShowEntityValue(mapEntry, i);
                i++;
            }
        } else {
            // 生成id
            long[] longs_stock = DB.genGlobalLongIds(stockDynamicObjectCollection.size());
            int s = 0;
            for (Entry<String, String> mapEntry : orgMap.entrySet()) {
                // 当前组织id
                String key = mapEntry.getKey();
                // Org ids present in stock setup yield one show row per matching stock-setup row,
                // with the grid columns copied into the suffixed show fields.
                if (list.contains(key)) {
                    for (DynamicObject dynamicObject : stockDynamicObjectCollection) {
                        if (dynamicObject.getDynamicObject(STOCKORG) == null) {
                            continue;
                        }
                        // 存储组织可释放组织一致
                        String orgId = dynamicObject.getDynamicObject(STOCKORG).getString(ID);
                        // 进行存值
                        if (key.equals(orgId)) {
                            // 生成库存展示分录行数
                            int newEntryRow = this.getModel().createNewEntryRow(SHOWENTITY);
                            EntryGrid entryGrid = (EntryGrid) this.getControl(STOCKSETUPENTRYENTITY);
                            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                            for (FieldEdit fieldEdit : fieldEdits) {
                                // 字段key
                                String fieldKey = fieldEdit.getFieldKey();
                                if (!STOCKORG.equals(fieldKey)) {
                                    this.getModel().setValue(fieldKey + 1, dynamicObject.get(fieldKey), newEntryRow);
                                }
                            }
                            // 设置组织设置数据
                            this.setShowEntityValue(mapEntry, newEntryRow);
                            // A stock-setup row without a pk gets one here so the show row's
                            // STOCKSETUPENTRYENTITYID points at an id that will be saved.
                            if (dynamicObject.getLong(ID) == 0) {
                                // 重新设置主键
                                dynamicObject.set(ID, longs_stock[s]);
                            }
                            // 设置对应库存设置的id
                            this.getModel().setValue(STOCKSETUPENTRYENTITYID, dynamicObject.getPkValue(), newEntryRow);
                            s++;
                        }
                    }
                } else {
                    // 生成库存展示分录行数
                    int newEntryRow = this.getModel().createNewEntryRow(SHOWENTITY);
                    this.setShowEntityValue(mapEntry, newEntryRow);
                }
            }
        }
    }

    /*
     * 设置组织设置中的值
     */
    private void setShowEntityValue(Entry<String, String> mapEntry, int i) {
        // The pipe is escaped because split takes a regex; "55|2|0.5" gives ORGSETID 55, priority1
        // "2" and stockscale1 0.5, and the third part must parse as a BigDecimal.
        String[] split = mapEntry.getValue().split("\\|");
        this.getModel().setValue("storageorg1", mapEntry.getKey(), i);
        this.getModel().setValue("priority1", split[1], i);
        this.getModel().setValue("stockscale1", new BigDecimal(split[2]), i);
        this.getModel().setValue(ORGSETID, split[0], i);
    }

    /*
     * 对实体设置组织设置中的值
     */
    private void setShowEntityValue_dyn(Entry<String, String> mapEntry, DynamicObject dynamicObject) {
        // Same split and field mapping as setShowEntityValue, applied to an object instead of a
        // model row.
        String[] split = mapEntry.getValue().split("\\|");
        dynamicObject.set("storageorg1", mapEntry.getKey());
        dynamicObject.set("priority1", split[1]);
        dynamicObject.set("stockscale1", new BigDecimal(split[2]));
        dynamicObject.set(ORGSETID, split[0]);
    }

    /*
     * 获取数据表中的已经存在的供应进来的组织和库存进入的组织
     */
    private List<Long> getExistOrg(String sign) {
        // Returns the org ids used by enabled nodes under the parent node passed in the DNY
        // parameter.
        boolean isAll = false;
        // 存在的组织
        List<Long> orgList = new ArrayList<>(8);
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(SIGN);
        // 可以选择的组织
        String selectFiled = DEMANDORG;
        // The column follows the lookup field; in the all view both columns are read.
        if (STOCKDEMANDORG.equals(sign)) {
            selectFiled = STOCKDEMANDORG;
        }
        if (ALL.equals(customParam)) {
            selectFiled = DEMANDORG + "," + STOCKDEMANDORG;
            isAll = true;
        }
        // 父亲节点id需是相同的,启用状态必须是启用
        DynamicObjectCollection queryOrg = QueryServiceHelper.query(NODEDETAILS, selectFiled,
                new QFilter[]{new QFilter(PARENTDNYID, "=", this.getView().getFormShowParameter().getCustomParam(DNY)).and(new QFilter(ENABLE, "=", "1"))});
        for (DynamicObject dynamicObject : queryOrg) {
            Long id = 0L;
            // In the all view each record yields DEMANDORG if set, else STOCKDEMANDORG; e.g.
            // demandorg 0 and stockdemandorg 12 add 12, and records with neither add nothing.
            if (isAll) {
                Long object = dynamicObject.getLong(DEMANDORG);
                if (object == null || object == 0) {
                    Long object_l = dynamicObject.getLong(STOCKDEMANDORG);
                    if (object_l != null && object_l != 0) {
                        id = dynamicObject.getLong(STOCKDEMANDORG);
                    }
                } else {
                    id = dynamicObject.getLong(DEMANDORG);
                }
                if (id != null && id != 0) {
                    orgList.add(id);
                }
            } else {
                id = dynamicObject.getLong(selectFiled);
                if (id != null && id != 0) {
                    orgList.add(id);
                }
            }
        }
        return orgList;
    }

    /**
     * 编辑时复制一份当前节点数据并保存为未启用状态，已复制过或新增的节点不再复制
     */
    private void saveCopyDny() {
        // 获取页面的节点缓存数据
        Map<String, List<Long>> map = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(NODEMESSAGE));
        // 新增的数据节点id
        List<Long> add = map.get(ADD);
        // 已经复制过的节点id
        List<Long> alreadycopy = map.get(ALREADYCOPY);
        // 需要复制的数据的id
        Long aLong = this.getModel().getDataEntity(true).getLong(ID);
        // 如果不是新建新的数据
        if ((add == null || !add.contains(aLong)) && (alreadycopy == null || !alreadycopy.contains(aLong))) {
            // 克隆数据
            CloneUtils cloneUtils = new CloneUtils(false, true);
            // 克隆数据是否加载实体
            DynamicObject newDyn = (DynamicObject) cloneUtils.clone(this.getModel().getDataEntity(true));
            // 是否启用状态
            newDyn.set(ENABLE, 0);
            // 保存数据
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{
                    newDyn
            });
            // copy出来的数据的id
            Long copy = (Long) ((DynamicObject) save[0]).getPkValue();
            // 复制数据的id
            List<Long> copyid = map.get(COPYID);
            if (copyid == null) {
                copyid = new ArrayList<>(8);
            }
            if (alreadycopy == null) {
                alreadycopy = new ArrayList<>(8);
            }
            copyid.add(copy);
            alreadycopy.add(aLong);
            map.put(ALREADYCOPY, alreadycopy);
            map.put(COPYID, copyid);
        }
        // 重新完成页面缓存中的数据
        this.getPageCache().put(NODEMESSAGE, SerializationUtils.serializeToBase64(map));
    }

    /**
     * 根据供应厂商分类是否有值设置分录按钮的可用性
     */
    private void setButtonEdit() {
        // With no category shown, the entry buttons are disabled; with one, they are enabled only
        // when the status parameter is true and are left unchanged otherwise.
        Object supplyOrgGroupBase = this.getModel().getValue(SUPPLYORGGROUPBASE);
        if (supplyOrgGroupBase == null) {
            this.getView().setEnable(false, new String[]{"advconbaritemap", "advconbaritemap1", "insert2", "insert3", "del", "del1"});
        } else if ((Boolean) this.getView().getFormShowParameter().getCustomParam("status")) {
            this.getView().setEnable(true, new String[]{"advconbaritemap", "advconbaritemap1", "insert2", "insert3", "del", "del1"});
        }
    }

    /*
     * 新增行带出前一行的可用组织
     */
    private void setNextRowOrgValue(AfterAddRowEventArgs e) {
        // Only the first added row is handled; the org is copied from the row before it.
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        RowDataEntity rowDataEntity = rowDataEntities[0];
        // 行index
        int rowIndex = rowDataEntity.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(STOCKSETUPENTRYENTITY, rowIndex - 1);
        // When no previous row entity is returned, nothing is copied.
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject dynamicObject = entryRowEntity.getDynamicObject(STOCKORG);
        if (dynamicObject != null) {
            this.getModel().setValue(STOCKORG, dynamicObject, rowIndex);
        }
    }

    /*
     * 当供应厂商类型被删除了
     */
    private void deleteChacheGroupListId() {
        // Removes the cached category from the card id list and from the flushed list, rewriting
        // each cache entry only if something was removed.
        String groupId = this.getPageCache().get(GROUPID);
        List<String> groupIdList = getGroupIdList();
        List<String> changeGroupIdList = this.getChangeGroupIdListChache();
        if (groupIdList.contains(groupId)) {
            groupIdList.remove(groupId);
            this.getPageCache().put(GROUPIDLIST, SerializationUtils.serializeToBase64(groupIdList));
        }
        if (changeGroupIdList.contains(groupId)) {
            changeGroupIdList.remove(groupId);
            this.getPageCache().put(SUPPLYGROUP, SerializationUtils.serializeToBase64(changeGroupIdList));
        }
    }

    /**
     * 删除供应厂商分类中的设置的值
     */
    private void deleteSaveEntityMessage(String entitySign, String field) {
        // 删除的rowIndex
        List<Integer> rowList = new ArrayList<>(8);
        // 缓存中的供应组 id
        String groupId = this.getPageCache().get(GROUPID);
        // 显示分录数据集合
        DynamicObjectCollection materialEntryEntity = this.getModel().getEntryEntity(entitySign);
        for (DynamicObject dynamicObject_m : materialEntryEntity) {
            // 分录中的供应厂商分类
            DynamicObject dynamicObject = dynamicObject_m.getDynamicObject(field);
            String materialId = "";
            if (dynamicObject != null) {
                materialId = dynamicObject_m.getDynamicObject(field).getString(ID);
            }
            if (materialId.equals(groupId)) {
                rowList.add(dynamicObject_m.getInt("seq") - 1);
            }
        }
        // All matching rows go in one deleteEntryRows call, and the dirty flag is reset
        // afterwards.
        if (rowList.size() > 0) {
            int[] rows = rowList.stream().mapToInt(Integer::valueOf).toArray();
            this.getModel().deleteEntryRows(entitySign, rows);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * @param returnData 选中的供应厂商分类
     * @return 是否和原先相等
     */
    private boolean isEqualsBeforeSupplyOrgGroupBase(ListSelectedRowCollection returnData) {
        // 缓存的上一个点击的供应厂商分类id
        String supplyGroup = this.getPageCache().get(GROUPID);
        // Only the first selected row is compared; e.g. cached "10" with pick 10 returns true and
        // pick 11 returns false, and a missing cache also returns true.
        String primaryKeyValue = returnData.get(0).getPrimaryKeyValue().toString();
        if (supplyGroup != null && !supplyGroup.equals(primaryKeyValue)) {
            return false;
        }
        return true;
    }

    /**
     * 改变缓存中供应厂商分组的id
     *
     * @param listSelectedRows 需选中的厂商分组id
     */
    private void changeChacheGroupIdValue(ListSelectedRowCollection listSelectedRows) {
        //选中的新点击的供应厂商分组id
        String supplyBaseValue = listSelectedRows.get(0).getPrimaryKeyValue().toString();
        //获取被改变过的供应厂商分组的id集合
        List<String> changeGroupIdList = this.getChangeGroupIdListChache();
        //获取原先点击的供应厂商分组id
        String beforeChacheGroupId = this.getPageCache().get(GROUPID);
        // The old id is swapped for the new one in the flushed list and in the GROUPID cache.
        if (beforeChacheGroupId != null && changeGroupIdList.contains(beforeChacheGroupId)) {
            // 更改物料和供应厂商设置的分类
            this.changeEntitySupplyOrgTypeValue(beforeChacheGroupId, supplyBaseValue, MATERIALENTRYENTITYS, MSUPPLYORGGROUP);
            // 更改供应厂商和供应厂商设置中分组的值
            this.changeEntitySupplyOrgTypeValue(beforeChacheGroupId, supplyBaseValue, SUPPLYORGENTRYENTITYS, SSUPPLYORGGROUP);
            //将之前的供应组id删除
            changeGroupIdList.remove(beforeChacheGroupId);
            this.getPageCache().put(GROUPID, supplyBaseValue);
            // 供应厂商分组改变的list，并且将其保存到缓存中
            this.addSupplyOrgTypeIdAndChache(changeGroupIdList, supplyBaseValue);
        }
    }

    /*
     * 物料/供应厂商设置分类的改变
     */
    private void changeEntitySupplyOrgTypeValue(String beforeChacheGroupId, String supplyBaseValue, String entitySign, String groupSign) {
        // row counts in step with the iteration so it matches the model row index.
        DynamicObjectCollection materialEntryEntity = this.getModel().getEntryEntity(entitySign);
        int row = 0;
        for (DynamicObject material : materialEntryEntity) {
            // Every saved row is expected to carry a group, since its id is read without a null
            // check.
            String materialGroupId = material.getDynamicObject(groupSign).getString(ID);
            if (beforeChacheGroupId.equals(materialGroupId)) {
                // Sets the reference through the model by id, so the group object is loaded too.
                this.getModel().setValue(groupSign, supplyBaseValue, row);
            }
            row++;
        }
    }

    /**
     * 将选中的供应厂商分组设置到当前的供应组织分组分录行中
     *
     * @param returnData 返回的数据
     */
    private void setSupplyOrgCardValue(ListSelectedRowCollection returnData) {
        // Writes the chosen category's name and id into the current card row and shows it in
        // SUPPLYORGGROUPBASE.
        for (ListSelectedRow listSelectedRow : returnData) {
            String primaryKeyValue = listSelectedRow.getPrimaryKeyValue().toString();
            // 行数据
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(SUPPLYORGCARD);
            this.getModel().getEntryRowEntity(SUPPLYORGCARD, entryCurrentRowIndex);
            this.getModel().setValue(SUPPLYGROUP, listSelectedRow.getName(), entryCurrentRowIndex);
            this.getModel().setValue(GROUPID, primaryKeyValue, entryCurrentRowIndex);
            this.getModel().setValue(SUPPLYORGGROUPBASE, primaryKeyValue);
        }
    }

    /**
     * 点击之后是否需要存值
     *
     * @return 是否需要存值
     */
    private Boolean isToSaveEntity(Boolean isNeedChange) {
        // Returns true only once per group; e.g. flushed list ["10"] with group "10" gives false,
        // with "11" it adds "11" and gives true.
        if (isNeedChange) {
            // 获取chache中所有改变过的id
            List<String> changeGroupIdList = this.getChangeGroupIdListChache();
            String supplyOrgGroupBaseId = this.getSupplyOrgGroupBase();
            //包含了就不用 改变了
            if (changeGroupIdList.contains(supplyOrgGroupBaseId)) {
                return false;
            } else {
                // 供应厂商分组改变的list，并且将其保存到缓存中
                this.addSupplyOrgTypeIdAndChache(changeGroupIdList, supplyOrgGroupBaseId);
                return true;
            }
        }
        return false;
    }

    /**
     * 将保存后的实体数据填充到显示分录中
     *
     * @param entitySign   实体标识
     * @param backEntity   填充的分录名称
     * @param isNeedChange 是否需要变化
     */
    private void backFillShowEntityMessage(String entitySign, String backEntity, Boolean isNeedChange) {
        // Copies the saved rows of the current group into the display entry, columns mapped by
        // appending "1" to each field key of the saved grid.
        if (isNeedChange) {
            // 缓存中新供应厂商组id
            String supplyOrgGroupBase = this.getSupplyOrgGroupBase();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entitySign);
            // 物料
            List<DynamicObject> list = new ArrayList<>(8);
            for (DynamicObject dynamicObject : entryEntity) {
                if (MATERIALENTRYENTITYS.equals(entitySign)) {
                    //取得物料设置中对应供应厂商分类的id
                    DynamicObject dynamicObject_m = dynamicObject.getDynamicObject(MSUPPLYORGGROUP);
                    if (dynamicObject_m != null) {
                        if (dynamicObject_m.getString(ID).equals(supplyOrgGroupBase)) {
                            list.add(dynamicObject);
                        }
                    }
                } else if (SUPPLYORGENTRYENTITYS.equals(entitySign)) {
                    DynamicObject dynamicObject_s = dynamicObject.getDynamicObject(SSUPPLYORGGROUP);
                    if (dynamicObject_s != null) {
                        if (dynamicObject_s.getString(ID).equals(supplyOrgGroupBase)) {
                            list.add(dynamicObject);
                        }
                    }
                }
            }
            if (list.size() > 0) {
                int[] nums = this.getModel().batchCreateNewEntryRow(backEntity, list.size());
                EntryGrid entryGrid = (EntryGrid) this.getControl(entitySign);
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                // Rows are written at index i, which lines up with the new rows when the display
                // entry started empty, as clearEntity ensures before card clicks.
                for (int i = 0; i < nums.length; i++) {
                    for (FieldEdit fieldEdit : fieldEdits) {
                        // 字段key
                        String fieldKey = fieldEdit.getFieldKey();
                        this.getModel().setValue(fieldKey + 1, list.get(i).get(fieldKey), i);
                    }
                }
            }
        }
    }

    /*
     * 清除界面输入分录的值
     */
    private void clearEntity(Boolean isNeedChange) {
        // Only a changed category empties both display entries.
        if (isNeedChange) {
            // 供应厂商分组
            this.getModel().deleteEntryData(SUPPLYORGENTRYENTITY);
            // 物料设置分录
            this.getModel().deleteEntryData(MATERIALENTRYENTITY);
        }
    }

    /**
     * 缓存点击的行和供应分组id，判断供应分组是否发生了变化
     *
     * @param row           需要点击更改焦点的行
     * @return 供应分组是否发生了变化
     */
    private Boolean chacheNeedSaveMessage(int row) {
        // 点击的供应厂商分组
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(SUPPLYORGCARD, row);
        String groupId = "";
        if (entryRowEntity != null) {
            groupId = entryRowEntity.getString(GROUPID);
        }
        // 之前的id
        String beforeChacheGroupId = this.getPageCache().get(GROUPID);
        // 缓存点击的行
        this.getPageCache().put(ROW, String.valueOf(row));
        // The first call only stores the group and reports no change.
        if (beforeChacheGroupId == null) {
            // 第一次点击进行缓存
            this.getPageCache().put(GROUPID, groupId);
            return false;
        } else {
            // 将之前的groupId与现有的供应厂商进行对比
            if (!beforeChacheGroupId.equals(groupId)) {
                // 将新选中的供应厂商组的id放到缓存中
                this.getPageCache().put(GROUPID, groupId);
                return true;
            }
        }
        return false;
    }

    /*
     * 供应厂商点击的值改变的时候，需要重新获取显示分录，将其填充到实体当中
     */
    private void changeShowToSave(Boolean isNeedChange) {
        // Appends the display rows of both entries to the saved entries when asked.
        if (isNeedChange) {
            //物料数据设置数据,将显示分录的数据放到实体中
            this.changeMaterialSetEntityValue();
            //供应厂商设置数据,
            this.changeSupplyOrgSetEntityValue();
        }
    }

    /*
     * 物料显示分录中的数据填充到实体中
     */
    private void changeMaterialSetEntityValue() {
        // Rows are appended, not merged, which is why the saved rows of a group are removed when
        // that group is loaded into the display.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MATERIALENTRYENTITY);
        int size = entryEntity.size();
        if (size > 0) {
            int[] rows = this.getModel().batchCreateNewEntryRow(MATERIALENTRYENTITYS, size);
            // 当行索引
            for (int i = 0; i < rows.length; i++) {
                this.setMaterialSetFieldValue(entryEntity.get(i), rows[i]);
            }
        }
    }

    // 如果当前状态是编辑，需要将供应节点编号同步到独占节点编号
    private void setEditStatusData() {
        // Editing keeps the stock node number equal to the supply node number.
        this.getModel().setValue(STOCKNODENUMBER, this.getModel().getValue(NODENUMBER));
    }

    /*
     * 在编辑状态下需要将已经选择的供应厂商分类数据恢复到界面上
     */
    private void setSupplyOrgCardValueByEdit() {
        // 供应厂商分类的VALUE，键为"分类id_行号"，按行号回填
        Object supplyOrgGroupText = this.getModel().getValue(SUPPLYORGGROUPTEXT);
        // 供应厂商分类数据
        Map<String, String> entryentityData;
        // 供应厂商类型的map
        if (supplyOrgGroupText == null || String.valueOf(supplyOrgGroupText).isEmpty()) {
            entryentityData = new HashMap<>(8);
        } else {
            entryentityData = (Map<String, String>) SerializationUtils.deSerializeFromBase64(supplyOrgGroupText.toString());
            // The number of rows created equals the map size, so the stored seq values must run
            // 1..n.
            if (entryentityData.size() > 0) {
                this.getModel().batchCreateNewEntryRow(SUPPLYORGCARD, entryentityData.size());
            }
        }
        for (Entry<String, String> mapEntry : entryentityData.entrySet()) {
            String key = mapEntry.getKey();
            String value = mapEntry.getValue();
            this.getModel().setValue(SUPPLYGROUP, value, Integer.parseInt(key.split("_")[1]) - 1);
            this.getModel().setValue(GROUPID, key.split("_")[0], Integer.parseInt(key.split("_")[1]) - 1);
        }
    }

    /*
     * 将虚拟分录的数据设置到实体中
     */
    private void changeSupplyOrgSetEntityValue() {
        //供应厂商设置分录的值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SUPPLYORGENTRYENTITY);
        int size = entryEntity.size();
        if (size > 0) {
            int[] rows = this.getModel().batchCreateNewEntryRow(SUPPLYORGENTRYENTITYS, size);
            for (int i = 0; i < rows.length; i++) {
                this.setSupplyOrgSetFieldValue(entryEntity.get(i), rows[i]);
            }
        }
    }

    /*
     * 供应虚拟分录的值设置到供应厂商设置分类中
     */
    private void setSupplyOrgSetFieldValue(DynamicObject entryRowEntity, int i) {
        // Fields follow the saved grid; each takes the display value from its key + "1", except
        // the group field, which gets the current category id.
        EntryGrid entryGrid = (EntryGrid) this.getControl(SUPPLYORGENTRYENTITYS);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            // 字段key
            String fieldKey = fieldEdit.getFieldKey();
            if (!SSUPPLYORGGROUP.equals(fieldKey)) {
                this.getModel().setValue(fieldKey, entryRowEntity.get(fieldKey + 1), i);
            } else {
                this.getModel().setValue(fieldKey, this.getSupplyOrgGroupBase(), i);
            }
        }
    }

    /*
     * 将新供应组织的ID放到chache中
     */
    private void addSupplyOrgTypeIdAndChache(List<String> changeGroupIdList, String supplyOrgGroupBaseId) {
        // 将新选中的供应厂商组的id放到缓存中
        changeGroupIdList.add(supplyOrgGroupBaseId);
        this.getPageCache().put(SUPPLYGROUP, SerializationUtils.serializeToBase64(changeGroupIdList));
    }

    /**
     * 获取当前的分类id
     *
     * @return 当前的分类id
     */
    private String getSupplyOrgGroupBase() {
        // Prefers the category shown on the form and falls back to the cached GROUPID when the
        // field is empty.
        Object supplyOrgGroupBase = this.getModel().getValue(SUPPLYORGGROUPBASE);
        String groupid = "";
        if (supplyOrgGroupBase == null) {
            groupid = this.getPageCache().get(GROUPID);
        } else {
            groupid = ((DynamicObject) supplyOrgGroupBase).getString(ID);
        }
        return groupid;
    }

    /**
     * 获取改变过的list
     *
     * @return 改变过的分类id集合
     */
    private List<String> getChangeGroupIdListChache() {
        // 缓存中所有改变过的id
        String supplyGroup = this.getPageCache().get(SUPPLYGROUP);
        // Returns a fresh list each call, so changes must be written back with put.
        List<String> supplyGroupList;
        if (supplyGroup != null) {
            supplyGroupList = (List<String>) SerializationUtils.deSerializeFromBase64(supplyGroup);
        } else {
            supplyGroupList = new ArrayList<>(16);
        }
        return supplyGroupList;
    }

    /*
     * 设置物料设置分录的字段
     */
    private void setMaterialSetFieldValue(DynamicObject entryRowEntity, int i) {
        // 物料编号
        DynamicObject dynamicObject = entryRowEntity.getDynamicObject(MATERIALNUMBER);
        if (dynamicObject != null) {
            this.getModel().setValue(MATERIALNUMBER.split("1")[0], dynamicObject.getLong(ID), i);
        }
        // 供应组分类
        this.getModel().setValue(MSUPPLYORGGROUP, getSupplyOrgGroupBase(), i);
    }

    /*
     * 供应组分组分录的设置
     * 点击供应组分组分录时弹出的供应组分组数据
     */
    private void setSupplyOrgGroupBaseFilter(BeforeF7SelectEvent e) {
        // 已经存在的分组id
        List<Long> groupIdList = this.getAllGroupId();
        if (groupIdList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先新增供应组织分类。",
                    "NodeDetailPulgin_2", "mpscmm-msplan-formplugin", new Object[0]));
            e.setCancel(true);
        }
        // The shown category stays selectable; e.g. cards 10 and 11 with 11 shown give the filter
        // id not in [10].
        this.removeGroupId(groupIdList);
        QFilter supplyOrgGroupFilter = new QFilter("id", "not in", groupIdList);
        ListShowParameter supplyOrgGroupParameter = (ListShowParameter) e.getFormShowParameter();
        // The callback key routes the chosen category to closedCallBack.
        e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, SUPPLYORGGROUPBASE));
        supplyOrgGroupParameter.getListFilterParameter().setFilter(supplyOrgGroupFilter);
    }

    /*
     * 获取到所有选择的供应厂商分组
     */
    private List<Long> getAllGroupId() {
        // Reads each card's group id and parses it as a long, skipping empty ones.
        List<Long> groupList = new ArrayList<>(8);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SUPPLYORGCARD);
        for (DynamicObject dynamicObject : entryEntity) {
            String groupid = dynamicObject.getString(GROUPID);
            if (groupid != null && !groupid.isEmpty()) {
                groupList.add(Long.parseLong(dynamicObject.getString(GROUPID)));
            }
        }
        return groupList;
    }

    private void removeGroupId(List<Long> groupIdList) {
        // Removes the shown category's id from the list, so only other cards' categories are
        // excluded.
        Iterator<Long> iterator = groupIdList.iterator();
        while (iterator.hasNext()) {
            Long groupId = iterator.next();
            String supplyOrgGroupBase = getSupplyOrgGroupBase();
            if (supplyOrgGroupBase != null && !supplyOrgGroupBase.isEmpty() && groupId.equals(Long.parseLong(supplyOrgGroupBase))) {
                iterator.remove();
            }
        }
    }

    /*
     * 设置点击行
     */
    private void setClickFocus(boolean isNew) {
        // A new card is selected only when it is the single card; isNew false reselects the cached
        // ROW, which must then be present.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SUPPLYORGCARD);
        if (entryEntity.size() == 1 && isNew) {
            //如果需要新增的分类分录只有一行，默认点击以便可以填写设置
            clickRow(0);
        } else if (!isNew) {
            int row = Integer.parseInt(this.getPageCache().get(ROW));
            clickRow(row);
        }
    }

    /**
     * 库存设置中的，当指定仓库变化的时候，指定仓位和改变需要变化
     */
    private void setStockIndexEnable(String sign, String field) {
        // 当前分录行
        int index = this.getModel().getEntryCurrentRowIndex(sign);
        EntryGrid grid = (EntryGrid) this.getControl(sign);
        IFormView view = grid.getView();
        // 将原先存在的仓位值清除
        this.getModel().setValue(field, null, index);
        // 获取当前行
        DynamicObject stockmodel = this.getModel().getEntryRowEntity(sign, index);
        // 字段id
        String fieldId = STOCKNUMBER + ".id";
        if (STOCKINDEXS.equals(field)) {
            fieldId = STOCK + ".id";
        }
        if (stockmodel != null && stockmodel.get(fieldId) != null) {
            view.setEnable(Boolean.TRUE, index, new String[]{field});
        } else {
            view.setEnable(Boolean.FALSE, index, new String[]{field});
        }
    }

    // 在库存设置分录的可用组织发生变化的时候，指定仓库不属于该组织时清空指定仓库
    private void setStockOrgFieldsNull() {
        // 行index
        int index = this.getModel().getEntryCurrentRowIndex(STOCKSETUPENTRYENTITY);
        // 可用组织和指定仓库都存在
        if (this.getModel().getValue(STOCKORG, index) != null && this.getModel().getValue(STOCKNUMBER, index) != null) {
            List<Long> wareIdList = getWareIdList(STOCKORG, index);
            Long id = ((DynamicObject) this.getModel().getValue(STOCKNUMBER, index)).getLong(ID);
            if (!wareIdList.contains(id)) {
                this.getModel().setValue(STOCKNUMBER, null, index);
            }
        }
    }

    /*
     * 库存设置选择的时候
     */
    public void setStockEnable() {
        // STOCKSETUP "2" or "3" requires warehouse and org and resets the entry to one row with
        // the location disabled; any other value empties the entry and makes both optional.
        EntryGrid grid = (EntryGrid) this.getControl(STOCKSETUPENTRYENTITY);
        String value = (String) this.getModel().getValue(STOCKSETUP);
        if ("2".equals(value) || "3".equals(value)) {
            this.setStockIsMust(grid, STOCKSETUPENTRYENTITY, STOCKNUMBER, true);
            this.setStockIsMust(grid, STOCKSETUPENTRYENTITY, STOCKORG, true);
            // Row enable flags are set before the rows are deleted; the grid's must-input flag is
            // what carries over to new rows.
            this.getModel().deleteEntryData(STOCKSETUPENTRYENTITY);
            this.getModel().createNewEntryRow(STOCKSETUPENTRYENTITY);
            this.getView().setEnable(Boolean.FALSE, 0, new String[]{STOCKINDEX});
            setAppointStockEnable(true);
        } else {
            this.setStockIsMust(grid, STOCKSETUPENTRYENTITY, STOCKNUMBER, false);
            this.setStockIsMust(grid, STOCKSETUPENTRYENTITY, STOCKORG, false);
            this.getModel().deleteEntryData(STOCKSETUPENTRYENTITY);
            setAppointStockEnable(false);
        }
    }

    /**
     * 设置指定仓库分录按钮的可用性
     */
    public void setAppointStockEnable(boolean enable) {
        // Enables or disables the three appoint-stock toolbar buttons together.
        this.getView().setEnable(enable, new String[]{"advconbaritemap2", "advconbaritemap3", "advconbaritemap4"});
    }

    // 库存设置种的数据类型和数据状态的必填设置
    private void setStockTypeAndStatusIsMust(String fieldname, boolean flag) {
        MulBasedataEdit control = this.getControl(fieldname);
        control.setMustInput(flag);
    }

    // 供应型供应设置和详细中的供应组织设置字段是否必填
    private void setOrgIsMust(String fieldname, boolean flag) {
        // Outside the mrp app the required flag on DEMANDORG is turned back off right after being
        // set.
        BasedataEdit control = this.getControl(fieldname);
        control.setMustInput(flag);
        if (DEMANDORG.equals(fieldname) && !"mrp".equals(this.getView().getFormShowParameter().getAppId())) {
            control.setMustInput(false);
        }
    }

    // 初始化库存的必填状态
    private void setStockIsMust(EntryGrid grid, String entityname, String fieldname, boolean flag) {
        // Enables or disables the field on every existing row and sets the grid's required flag
        // for it.
        IFormView view = grid.getView();
        int rowcount = this.getModel().getEntryRowCount(entityname);
        for (int i = 0; i < rowcount; i++) {
            view.setEnable(flag, i, new String[]{fieldname});
        }
        grid.setMustInput(fieldname, flag);
    }

    /**
     * 初始化库存的必填
     */
    public void initStockMust() {
        // Same required rule as setStockEnable, without touching the rows of the entry.
        EntryGrid grid = (EntryGrid) this.getControl(STOCKSETUPENTRYENTITY);
        String value = (String) this.getModel().getValue(STOCKSETUP);
        if ("2".equals(value) || "3".equals(value)) {
            this.setStockIsMust(grid, STOCKSETUPENTRYENTITY, STOCKNUMBER, true);
            this.setStockIsMust(grid, STOCKSETUPENTRYENTITY, STOCKORG, true);
        } else {
            this.setStockIsMust(grid, STOCKSETUPENTRYENTITY, STOCKNUMBER, false);
            this.setStockIsMust(grid, STOCKSETUPENTRYENTITY, STOCKORG, false);
        }
        if (!"mrp".equals(this.getView().getFormShowParameter().getAppId())) {
        }
    }

    /**
     * 初始化页面库存是否可用
     */
    private void initStockEnable() {
        // Disables warehouse and location on every stock-setup row of a new record.
        EntryGrid grid = (EntryGrid) this.getControl(STOCKSETUPENTRYENTITY);
        // 分录行数
        int rowcount = this.getModel().getEntryRowCount(STOCKSETUPENTRYENTITY);
        IFormView view = grid.getView();
        for (int i = 0; i < rowcount; i++) {
            view.setEnable(Boolean.FALSE, i, new String[]{STOCKNUMBER});
            view.setEnable(Boolean.FALSE, i, new String[]{STOCKINDEX});
        }
    }

    /**
     * 仓库设置过滤
     *
     * @param e 过滤事件
     */
    private void setStockNumberFilter(BeforeF7SelectEvent e) {
        // 组织设置中库存组织的id集合
        List<Long> storageOrgIdList = getOrgSetStockOrg();
        if (storageOrgIdList.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护组织设置中库存组织的数据。", "NodeDetailPulgin_3", "mpscmm-msplan-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            this.setWareStockFilter(e, STOCKSETUPENTRYENTITY, STOCKORG);
        }
    }

    /*
     * 指定仓库的的过滤
     */
    private void setWareStockFilter(BeforeF7SelectEvent e, String entrySign, String field) {
        // 行index
        int index = this.getModel().getEntryCurrentRowIndex(entrySign);
        // 组织
        List<Long> wareIdList = getWareIdList(field, index);
        //组织设置
        QFilter qfilter = new QFilter(ID, "in", wareIdList.toArray());
        //过滤
        ListShowParameter indexParameter = (ListShowParameter) e.getFormShowParameter();
        indexParameter.getListFilterParameter().setFilter(qfilter);
    }

    /**
     * 根据组织获取仓库的设置
     *
     * @param sign  组织字段
     * @param index 行index
     * @return 仓库id的集合
     */
    private List<Long> getWareIdList(String sign, int index) {
        // 组织
        QFilter[] qfilterByOrg = this.getQfilterByOrg(index, sign);
        // 仓库
        DynamicObjectCollection coll = QueryServiceHelper.query(WAREHOUSE_SETUP, "warehouse.id", qfilterByOrg);
        // 仓库id的集合
        List<Long> wareIdList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : coll) {
            wareIdList.add(dynamicObject.getLong("warehouse.id"));
        }
        return wareIdList;
    }

    /*
     * 根据当前组织配置仓库过滤
     */
    public QFilter[] getQfilterByOrg(int index, String orgname) {
        // Both branches keep the initstatus = "B" condition.
        QFilter isinit = new QFilter("initstatus", "=", "B");
        // A row org filters by that org; otherwise the storage orgs of the org-settings entry are
        // used.
        if (this.getModel().getValue(orgname, index) != null) {
            // id
            Object storageid = ((DynamicObject) this.getModel().getValue(orgname, index)).get(ID);
            QFilter storageflt = new QFilter("org", "=", storageid);
            QFilter[] qfilter = new QFilter[]{
                    storageflt,
                    isinit
            };
            return qfilter;
        } else {
            // 组织设置中储存组织的id集合
            List<Long> orgSetStockOrgIdList = getOrgSetStockOrg();
            QFilter storageflt = new QFilter("org", "in", orgSetStockOrgIdList.toArray());
            return new QFilter[]{
                    isinit,
                    storageflt
            };
        }
    }

    /*
     * 仓位的过滤
     */
    private void setStockIndexFilter(BeforeF7SelectEvent e, String entrySign, String field) {
        // Without a warehouse on the current row no filter is added.
        int index = this.getModel().getEntryCurrentRowIndex(entrySign);
        DynamicObject stock = this.getModel().getEntryRowEntity(entrySign, index);
        if (stock != null && stock.get(field) != null) {
            // 仓位的id集合
            List<Long> stockIndexIdList = new ArrayList<>(16);
            QFilter stockfilter = new QFilter(ID, "=", stock.getDynamicObject(field).getPkValue());
            // The warehouse query returns one row per location entry, and rows without a location
            // id are skipped.
            DynamicObjectCollection stocks = QueryServiceHelper.query(BD_WAREHOUSE, "entryentity.*,entryentity.location.*", new QFilter[]{
                    stockfilter
            });
            for (int i = 0; i < stocks.size(); i++) {
                DynamicObject object = (DynamicObject) stocks.get(i);
                if (object.get("entryentity.location.id") != null) {
                    stockIndexIdList.add((Long) object.get("entryentity.location.id"));
                }
            }
            QFilter indexfilter = new QFilter(ID, "in", stockIndexIdList);
            ListShowParameter indexParameter = (ListShowParameter) e.getFormShowParameter();
            indexParameter.getListFilterParameter().setFilter(indexfilter);
        }
    }

    /**
     * 获取组织设置的中的库存组织的id
     *
     * @return 组织设置的中的库存组织的id集合
     */
    public List<Long> getOrgSetStockOrg() {
        // 组织设置中储存组织的id集合
        List<Long> storageOrgIdList = new ArrayList<>(16);
        // 组织
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(STOCKSORGENTRENTRYENTITY);
        for (DynamicObject dynamicObject : entryEntity) {
            DynamicObject storageOrg = dynamicObject.getDynamicObject(STORAGEORG);
            if (storageOrg != null) {
                // 储存组织的id
                Long storageOrgId = ((Long) storageOrg.getPkValue());
                storageOrgIdList.add(storageOrgId);
            }
        }
        return storageOrgIdList;
    }

    private void setStockOrgFilter(BeforeF7SelectEvent e) {
        // 组织设置中库存组织的id集合
        List<Long> storageOrgIdList = this.getOrgSetStockOrg();
        // An empty org-settings entry cancels the lookup with an error; otherwise the lookup gets
        // INCLUDCHILD true and an id-in filter.
        if (storageOrgIdList.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先维护组织设置中库存组织的数据。", "NodeDetailPulgin_3", "mpscmm-msplan-formplugin", new Object[0]));
            // 不会调用过滤
            e.setCancel(true);
        } else {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            // 存储过的id
            QFilter filter = new QFilter(ID, "in", storageOrgIdList);
            formShowParameter.setCustomParam(INCLUDCHILD, Boolean.TRUE);
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 从全部进来的时候，需求组织和库存组织需要保持一致
     *
     * @param e    属性字段的变化
     * @param sign 组织字段的名称
     */
    private void setDemandOrgValue(PropertyChangedArgs e, String sign) {
        // In the all view the two org fields mirror each other; other views only flag the change
        // for afterDoOperation.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(SIGN);
        // 进来之后只有一个组织
        if (ALL.equals(customParam)) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            // 供应组织
            if (DEMANDORG.equals(sign)) {
                // Clearing one org restores it from the old value, so in the all view neither
                // field can be emptied; e.g. clearing DEMANDORG 100 sets it back to 100.
                if (changeData.getNewValue() != null) {
                    this.getModel().setValue(STOCKDEMANDORG, ((DynamicObject) changeData.getNewValue()).getLong(ID));
                } else if (changeData.getOldValue() != null) {
                    this.getModel().setValue(DEMANDORG, ((DynamicObject) changeData.getOldValue()).getLong(ID));
                }
            } else if (STOCKDEMANDORG.equals(sign)) {
                if (changeData.getNewValue() != null) {
                    this.getModel().setValue(DEMANDORG, ((DynamicObject) changeData.getNewValue()).getLong(ID));
                } else if (changeData.getOldValue() != null) {
                    this.getModel().setValue(STOCKDEMANDORG, ((DynamicObject) changeData.getOldValue()).getLong(ID));
                }
            }
        } else {
            this.getPageCache().put("orgchange", "1");
        }
    }

    /*
     * 点击行
     */
    private void clickRow(int i) {
        // Selects one card row through the grid control.
        EntryGrid entryGrid = (EntryGrid) this.getControl(SUPPLYORGCARD);
        entryGrid.selectRows(i, true);
    }

    /*
     * 供应厂商分类的展示
     */
    private void setSupplyOrgGroupBaseValue(int row) {
        // The category is shown between beginInit and endInit, the field refreshed with
        // updateView, and the dirty flag reset.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(SUPPLYORGCARD, row);
        if (entryRowEntity != null) {
            this.getModel().beginInit();
            this.getModel().setValue(SUPPLYORGGROUPBASE, entryRowEntity.getString(GROUPID));
            this.getView().updateView(SUPPLYORGGROUPBASE);
            this.getModel().setDataChanged(false);
            this.getModel().endInit();
        }
    }

    /**
     * select事件，不可以选择已经选中的数据
     *
     * @param e
     */
    private void setBaseDataFilter(BeforeF7SelectEvent e, String sign, String field) {
        // 获取已选中的数据
        int rowCount = this.getModel().getEntryRowCount(sign);
        List<Object> idList = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            if (this.getModel().getValue(field, i) != null) {
                idList.add(((DynamicObject) this.getModel().getValue(field, i)).getPkValue());
            }
        }
        //如果是物料需要添加物料设置显示分录中的物料
        if (MATERIALENTRYENTITYS.equals(sign)) {
            int rowCounts = this.getModel().getEntryRowCount(MATERIALENTRYENTITY);
            for (int i = 0; i < rowCounts; i++) {
                if (this.getModel().getValue(field + 1, i) != null) {
                    idList.add(((DynamicObject) this.getModel().getValue(field + 1, i)).getPkValue());
                }
            }
        }
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter filter = new QFilter(ID, "not in", idList);
        formShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /*
     * 保存之前将供应设置的值将其保存
     */
    public void entryentityToSupplyOrggroupText() {
        // 储存实体的数据
        Map<String, String> entryentityData = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SUPPLYORGCARD);
        for (DynamicObject dynamicObject : entryEntity) {
            entryentityData.put(dynamicObject.getString(GROUPID) + "_" + dynamicObject.getInt("seq"), dynamicObject.getString(SUPPLYGROUP));
        }
        this.getModel().setValue(SUPPLYORGGROUPTEXT, SerializationUtils.serializeToBase64(entryentityData));
    }

    /*
     * 打开供应组织分类列表
     */
    private void openOrgtpy() {
        // Opens the category list without the categories already on cards; the callback key is
        // ORGTPY.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(MRP_ORGTPY, false);
        //已存在的组织分组
        List<Long> groupIdList = this.getAllGroupId();
        QFilter supplyOrgGroupFilter = new QFilter("id", "not in", groupIdList);
        listShowParameter.getListFilterParameter().setFilter(supplyOrgGroupFilter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, ORGTPY));
        this.getView().showForm(listShowParameter);
    }

    /*
     * 设置父亲节点id
     */
    private void setParentDnyId() {
        // The parent node id comes from the DNY custom parameter.
        String dnyid = (String) this.getView().getFormShowParameter().getCustomParam(DNY);
        this.getModel().setValue(PARENTDNYID, dnyid);
    }

    /*
     * 配置节点设置默认值
     */
    private void setNodeId() {
        // One UUID feeds both node numbers; with the four dashes removed it is 32 hexadecimal
        // characters.
        String nodeId = this.getUUID();
        this.getModel().setValue(NODENUMBER, nodeId);
        this.getModel().setValue(STOCKNODENUMBER, nodeId);
    }


    /**
     * 添加分录数据
     *
     * @param returnData
     */
    private void insertRow(Object returnData) {
        // The existing ids are re-read for each picked row, so duplicates within the pick and
        // against present cards are skipped.
        for (ListSelectedRow listSelectedRow : ((ListSelectedRowCollection) returnData)) {
            int rowCount = this.getModel().getEntryRowCount(SUPPLYORGCARD);
            List<String> idList = new ArrayList<>();
            for (int i = 0; i < rowCount; i++) {
                if (this.getModel().getValue(GROUPID, i) != null) {
                    idList.add(this.getModel().getValue(GROUPID, i).toString());
                }
            }
            String primaryKeyValue = listSelectedRow.getPrimaryKeyValue().toString();
            if (!idList.contains(primaryKeyValue)) {
                int rowIndex = this.getModel().createNewEntryRow(SUPPLYORGCARD);
                this.getModel().setValue(SUPPLYGROUP, listSelectedRow.getName(), rowIndex);
                this.getModel().setValue(GROUPID, primaryKeyValue, rowIndex);
                // 供应组id集合
                idList.add(primaryKeyValue);
                // 缓存id集合
                this.chacheGroupIdList(idList);
            }
        }
    }

    /*
     * 缓存供应组id集合
     */
    private void chacheGroupIdList(List<String> groupIdList) {
        // Stores the card id list as Base64 under GROUPIDLIST.
        this.getPageCache().put(GROUPIDLIST, SerializationUtils.serializeToBase64(groupIdList));
    }

    /*
     * 获取当前设置供应厂商分类中缓存的list
     */
    private List<String> getGroupIdList() {
        // 缓存的供应组
        String groupIdList_c = this.getPageCache().get(GROUPIDLIST);
        // Returns a new empty list when nothing is cached.
        List<String> groupIdList;
        if (groupIdList_c != null) {
            groupIdList = (List<String>) SerializationUtils.deSerializeFromBase64(groupIdList_c);
        } else {
            groupIdList = new ArrayList<>(16);
        }
        return groupIdList;
    }

    /*
     * 获取uuid
     */
    private String getUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replace("-", "");
    }


    /**
     * 供应比例的检查 供应比例之和等于1
     *
     * @param e        更改事件
     * @param entryKey 分录key
     * @param name     属性key
     */
    private void checkDefaultSupplyRatio(PropertyChangedArgs e, String entryKey, String name) {
        // 系统来源
        if (STOCKSUPPLY.equals(this.getView().getFormShowParameter().getCustomParam(SIGN))) {
            return;
        }
        // 默认供应设置分录的值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        // Sums the column row by row and stops at the first point the sum exceeds 1, clearing the
        // changed row; e.g. 0.6 then 0.5 reach 1.1, so the edited value is cleared.
        BigDecimal compareValue = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : entryEntity) {
            // 默认供应设置中的实体
            compareValue = compareValue.add(dynamicObject.getBigDecimal(name));
            if (compareValue.compareTo(BigDecimal.ONE) > 0) {
                // 设置值
                this.getModel().setValue(name, null, e.getChangeSet()[0].getRowIndex());
                this.getView().showErrorNotification(ResManager.loadKDString("当前列表所有供应组织的供应比例之和应等于1。", "NodeDetailPulgin_4", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }
        }
    }

    /*
     * 设置字段可用性
     */
    private void setEnableFiled() {
        // A status parameter of false makes the form read-only: the listed fields and buttons are
        // disabled and close and save are hidden.
        if (!(Boolean) this.getView().getFormShowParameter().getCustomParam("status")) {
            this.getView().setEnable(
                    false,
                    new String[]{
                            DEMANDORG, ADDSUPPLYORG, DELETESUPPYORG, SUPPLYORGGROUPBASE, MATERIALENTRYENTITY,
                            "advcontoolbarap", "advcontoolbarap1", SUPPLYORGENTRYENTITY, STOCKDEMANDORG, "new",
                            "insert", "delete", "add", "advconap2", "stocksetup", STOCKSORGENTRENTRYENTITY,
                            MATERIALSETUP, STOCKSETUPENTRYENTITY, BODTIME, STOCKTYPE, STOCKSTATUS, DEFAULTSUPPLY,
                            "advconbaritemap", "advconbaritemap1", "insert2", "insert3", "del", "del1"
                    });
            this.getView().setVisible(false, new String[]{CLOSE, SAVE});
        } else {
            // 可编辑时隐藏关闭按钮
            this.getView().setVisible(false, new String[]{"btn_close"});
        }
    }
}
