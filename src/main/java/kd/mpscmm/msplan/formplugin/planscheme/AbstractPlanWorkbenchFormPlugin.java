package kd.mpscmm.msplan.formplugin.planscheme;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.enums.PlanPeriodEnum;
import kd.mpscmm.common.enums.PlanPeriodShowTypeEnum;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.NewPlanOrder;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.common.planscheme.model.UpdateDetail;
import kd.mpscmm.common.util.DateUtil;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderAutoGenerateService;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderModifyQtyService;
import kd.mpscmm.msplan.mservice.planworkbench.api.WorkbenchDetailService;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.mrp.planorder.PlanOrderAutoGenerateServiceImpl;
import kd.mpscmm.msplan.mservice.service.mrp.planorder.PlanOrderModifyQtyServiceImpl;
import kd.mpscmm.msplan.mservice.service.planworkbench.WorkBenchDetailServiceImpl;

/**
 * 计划工作台
 */
public class AbstractPlanWorkbenchFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(AbstractPlanWorkbenchFormPlugin.class);
    /* 控件标识*/
    private static final String KEY_DATA_PANEL_AP = "datapanelap";
    private static final String KEY_ENTRY_ENTITY = "entryentity";

    private static final String KEY_ORG_FILTER = "orgfilter";
    private static final String KEY_OUTLOOK_FILTER = "outlookfilter";
    private static final String KEY_SCHEME_FILTER = "schemefilter";
    private static final String KEY_DATE_FILTER = "datefilter";
    private static final String KEY_EDIT_START = "editstart";
    private static final String KEY_EDIT_END = "editend";

    /*按钮标识*/
    private static final String OP_QUERY_DATA = "querydata";
    private static final String OP_SAVE_DATA = "savedata";
    private static final String OP_REFRESH_FORMULA = "refreshformula";

    /*缓存标识*/
    private static final String CACHE_BD_DIM_CNT = "cacheBdDimCnt";
    private static final String CACHE_PERIOD_CNT = "cachePeriodCnt";
    private static final String CACHE_FIELD_TO_COL_MAP = "cacheFieldToColMap";
    private static final String CACHE_EDITABLE_INDICATOR = "cacheEditableIndicator";
    private static final String CACHE_HYPER_CLICK_FIELD = "cacheHyperClickField";
    private static final String CACHE_HYPER_CLICK_INDEX = "cacheHyperClickIndex";
    private static final String CACHE_UPDATE_PLAN_ORDER_QTY = "cacheUpdatePlanOrderQty";
    private static final String CACHE_CONFIRM_CLOSE = "cacheConfirmClose";
    private static final String CACHE_LOCKED_PLAN_ORDER_IDS = "cacheLockedPlanOrderIds";
    private static final String CACHE_FORCE_KICK_PLAN_ORDER_IDS = "cacheForceKickPlanOrderIds";
    private static final String CACHE_EDITABLE_PERIOD_RANGE = "cacheEditablePeriodRange";
    private static final String CACHE_NEW_PLAN_ORDER_QTY = "cacheNewPlanOrderQty";
    private static final String CACHE_AFFECTED_DIM_KEYS = "cacheAffectedDimKeys";
    private static final String CACHE_PLAN_PERIODS = "cachePlanPeriods";

    /**
     * 新建计划订单信息内部键
     */
    private static final String KEY_DIM_KEY = "_dimKey";
    private static final String KEY_INDICATOR_NUMBER = "_indicatorNumber";
    private static final String KEY_QTY = "_qty";
    private static final String KEY_DATE = "_date";

    /**
     * 更新计划订单信息中的行号/字段名键
     */
    private static final String KEY_ROW_INDEX = "_rowIndex";
    private static final String KEY_FIELD_NAME = "_fieldName";

    /**
     * 常量
     */
    private static final int BD_DIM_MAX_COUNT = 10;
    private static final int PERIOD_MAX_COUNT = 200;
    private static final String BD_DIM_PREFIX = "bddim";
    private static final String PERIOD_PREFIX = "period";

    /**
     * 回调标识
     */
    private static final String CALL_BACK_UPDATE_PLAN_ORDER = "callbackUpdatePlanOrder";
    private static final String CALL_BACK_CONFIRM_QUERY = "callBackConfirmQuery";
    private static final String CALL_BACK_CONFIRM_CLOSE = "callBackConfirmClose";
    private static final String CALL_BACK_CONFIRM_FORCE_KICK = "callBackConfirmForceKick";

    /**
     * 数据锁相关常量
     */
    private static final String DATA_MUTEX_GROUP_ID = "default_netctrl";
    private static final String DATA_MUTEX_OPERATION = "modify";

    /**
     * 基础资料实体标识
     */
    private static final String ENTITY_BD_MATERIAL = "bd_material";
    private static final String ENTITY_BOS_ORG = "bos_org";
    private static final String ENTITY_BD_CONFIGUREDCODE = "bd_configuredcode";
    private static final String ENTITY_BD_TRACKNUMBER = "bd_tracknumber";
    private static final String ENTITY_BD_PROJECT = "bd_project";
    private static final String ENTITY_BD_WBS = "bd_wbs";

    /**
     * 数据锁来源标识
     */
    private static final String DATA_MUTEX_CALL_SOURCE = "msplan_planworkbench_data_mutex";

    // ==================== 渲染辅助（避免重复读取页面缓存） ====================

    /** packageData 监听器中使用的可编辑指标（refreshEntryView 期间生效，为空时回退缓存） */
    private Set<Long> renderEditableIndicator;
    /** packageData 监听器中使用的可编辑期间范围（refreshEntryView 期间生效，为空时回退缓存） */
    private Map<Long, int[]> renderPeriodRangeMap;
    /** packageData 监听器中使用的按一期总量字段集合（refreshEntryView 期间生效，为空时回退缓存） */
    private Set<String> renderTotalPeriodFields;

    // ==================== 子类扩展点 ====================

    /**
     * 查询过滤器覆盖点（子类可重写以添加额外过滤条件）
     *
     * @param keyIndicator 关键数字信息（包含id, number等）
     * @return QFilter 子类自定义过滤条件（返回null则不添加额外条件）
     */
    protected QFilter buildQueryFilter(Keyindicator keyIndicator) {
        // 默认不添加额外过滤条件，由子类重写
        return null;
    }

    /**
     * 自动生成计划订单额外参数覆盖点（子类可重写以添加额外参数）
     * <p>
     * 新建计划订单时，会将此方法返回的参数合并到每条计划订单参数中。
     *
     * @return Map<String, Object> 额外参数键值对，key为字段标识，value为字段值；默认返回空Map
     */
    protected Map<String, Object> getAutoGeneratePlanOrderExtraParams() {
        return new HashMap<>(0);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
        grid.addPackageDataListener(this::packageData);
        grid.addHyperClickListener(this);
        // 分录网格绑定数据后，设置期间列是否可编辑
        grid.addDataBindListener(this);
    }

    /**
     * 分录网格绑定数据事件：数据加载完成后，设置期间列的可编辑状态
     *
     * @param e 分录网格绑定数据事件
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 设置期间列是否可编辑
        setPeriodColEnable();
    }

    /* ==================== 生命周期回调 ==================== */

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        /*初始化 分录*/
        this.getView().setVisible(Boolean.FALSE, KEY_DATA_PANEL_AP);
        //带出当前登录用户所在组织
        long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue(KEY_ORG_FILTER, orgId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        String confirmClose = (String) this.getPageCache().get(CACHE_CONFIRM_CLOSE);
        if ("1".equals(confirmClose)) {
            // 用户已确认关闭，释放锁
            this.getPageCache().remove(CACHE_CONFIRM_CLOSE);
            releaseLockedPlanOrders();
            return;
        }

        // 检查是否有未保存数据
        boolean dataSaved = isDataSaved();
        if (!dataSaved) {
            // 阻止关闭，弹出确认提示
            this.getView().showConfirm(
                    ResManager.loadKDString("数据未保存，是否关闭？", "AbstractPlanWorkbenchFormPlugin_4", "mpscmm-msplan-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALL_BACK_CONFIRM_CLOSE, this));
            // 取消关闭
            e.setCancel(true);
        } else {
            // 没有未保存数据，释放数据锁
            releaseLockedPlanOrders();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        if (OP_QUERY_DATA.equals(operateKey)) {
            boolean dataSaved = isDataSaved();
            if (!dataSaved) {
                this.getView().showConfirm(
                        ResManager.loadKDString("数据未保存，是否重新查询？", "AbstractPlanWorkbenchFormPlugin_3", "mpscmm-msplan-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(CALL_BACK_CONFIRM_QUERY, this));
                //取消执行操作
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if (CALL_BACK_CONFIRM_QUERY.equals(callBackId) && MessageBoxResult.Yes == result){
            EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
            grid.addPackageDataListener(this::packageData);
            doQuery();
        } else if (CALL_BACK_CONFIRM_CLOSE.equals(callBackId) && MessageBoxResult.Yes == result) {
            // 用户确认关闭，释放数据锁并关闭页面
            releaseLockedPlanOrders();
            // 设置标记，让beforeClosed不再弹窗
            this.getPageCache().put(CACHE_CONFIRM_CLOSE, "1");
            this.getView().close();
        } else if (CALL_BACK_CONFIRM_FORCE_KICK.equals(callBackId)) {
            if (MessageBoxResult.Yes == result) {
                // 用户确认强制踢出，释放被踢出会话持有的锁
                String cacheForceKickIds = this.getPageCache().get(CACHE_FORCE_KICK_PLAN_ORDER_IDS);
                if (StringUtils.isNotBlank(cacheForceKickIds)) {
                    Set<Long> forceKickIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheForceKickIds);
                    releasePlanOrdersLock(forceKickIds);
                    this.getPageCache().remove(CACHE_FORCE_KICK_PLAN_ORDER_IDS);
                }
                // 强制踢出后重新查询
                EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
                grid.addPackageDataListener(this::packageData);
                doQuery();
            } else {
                //取消强制踢出，释放缓存
                this.getPageCache().remove(CACHE_FORCE_KICK_PLAN_ORDER_IDS);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (OP_QUERY_DATA.equals(operateKey) && operationResult.isSuccess()) {
            this.doQuery();
        } else if (OP_SAVE_DATA.equals(operateKey) && operationResult.isSuccess()) {
            this.saveData();
        } else if (OP_REFRESH_FORMULA.equals(operateKey) && operationResult.isSuccess()) {
            this.handleRefreshFormula();
        }
    }

    /* ==================== 超链接 ==================== */

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();

        if (fieldName.startsWith(PERIOD_PREFIX)) {
            /* 从页面缓存读取可编辑指标 */
            Set<Long> editableIndicator = getEditableIndicatorFromCache();
            /* 获取指标ID */
            DynamicObject indicator = (DynamicObject)this.getModel().getValue("keyindicator", rowIndex);
            long indicatorId = indicator == null ? 0 : indicator.getLong("id");
            if (editableIndicator == null || !editableIndicator.contains(indicatorId)) {
                return;
            }
            /* 按一期总量显示的期间字段不打开编辑页面 */
            Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
            Map<String, Object> colInfo = fieldToColMap != null ? fieldToColMap.get(fieldName) : null;
            if (colInfo != null && PlanPeriodShowTypeEnum.BY_TOTAL.getValue().equals(colInfo.get("showType"))) {
                return;
            }
            int periodIndex = Integer.parseInt(fieldName.substring(PERIOD_PREFIX.length()));
            /* 判断期间是否在可编辑范围内 */
            Map<Long, int[]> periodRangeMap = getEditablePeriodRangeFromCache();
            boolean editable = isPeriodEditable(indicatorId, periodIndex, periodRangeMap);
            if (!editable) {
                return;
            }
            showPlanOrderEditForm(fieldName, rowIndex, indicatorId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        if (CALL_BACK_UPDATE_PLAN_ORDER.equals(actionId)) {
            this.handlePlanOrderFormCallBack(returnData);
        }
    }

    /* ==================== 查询数据 ==================== */

    /**
     * 执行工作台查询逻辑
     */
    private void doQuery() {
        long doQueryStart = System.currentTimeMillis();
        // 释放之前的锁
        releaseLockedPlanOrders();

        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        // 重置缓存
        resetPageCache();

        /* 获取可编辑指标 */
        Set<Long> editableIndicator = getEditableKeyData();
        if (editableIndicator != null && !editableIndicator.isEmpty()) {
            // 查询当前可编辑指标下所有计划订单ID
            Set<Long> planOrderIds = getPlanOrderIdsByEditableIndicator(editableIndicator);
            // 数据锁定
            if (!planOrderIds.isEmpty()) {
                boolean locked = tryLockPlanOrders(planOrderIds);
                if (!locked) {
                    return;
                }
            }
        }
        /* 查询后台 */
        Map<String, Object> detailData = queryDetailData();
        if (detailData == null || detailData.isEmpty()) {
            return;
        }

        String message;
        // 判断返回数据是否成功
        boolean isSuccess = (boolean)detailData.get("success");
        if (!isSuccess) {
            message = (String)detailData.get("message");
            this.getView().showTipNotification(message);
            return;
        }

        // 缓存计划期间对象列表，供重算公式使用
        @SuppressWarnings("unchecked")
        List<PlanPeriod> planPeriods = (List<PlanPeriod>) detailData.get("planPeriods");
        if (planPeriods != null) {
            this.getPageCache().put(CACHE_PLAN_PERIODS, SerializationUtils.serializeToBase64(planPeriods));
        }

        List<Map<String, Object>> columns = (List<Map<String, Object>>)detailData.get("columns");
        Map<String, String> colToFieldMap = new HashMap<>(columns.size()); /* 分录列标识：分录字段标识 */
        Map<String, Map<String, Object>> fieldToColMap = new HashMap<>(columns.size()); /* 分录字段标识：分录列信息Map */
        /* 设置分录字段是否显示，并获取列对象中的基础资料类型实体信息 */
        setEntryFieldVisible(columns, colToFieldMap, fieldToColMap);
        /* 设置期间列tips */
        setPeriodColumnTips(fieldToColMap);
        /* 将分录字段标识：分录列信息Map存入缓存 */
        cacheFieldToColMap(fieldToColMap);
        /* 将可编辑指标存入缓存 */
        cacheEditableIndicator(editableIndicator);
        /* 获取可编辑指标与期间范围映射并缓存 */
        Map<Long, int[]> editablePeriodRange = getEditablePeriodRange(editableIndicator);
        cacheEditablePeriodRange(editablePeriodRange);
        /* 填充分录数据 */
        fillDetailData(detailData, colToFieldMap);

        this.getView().setVisible(Boolean.TRUE, KEY_DATA_PANEL_AP);
        logger.info("[PlanWorkbench] 工作台查询完成, 总耗时=" + (System.currentTimeMillis() - doQueryStart) + "ms");
    }

    /* ==================== 保存数据 ==================== */

    /**
     * 判断数据是否已保存
     * 
     * 未保存数据包括：修改计划订单数量、新建计划订单
     *
     * @return true表示数据已保存（无未保存数据），false表示有未保存数据
     */
    private boolean isDataSaved() {
        // 检查修改计划订单数量缓存
        Map<Long, Map<String, Object>> updateQtyMap = getUpdatePlanOrderQtyFromCache();
        // 检查新建计划订单缓存
        Map<String, BigDecimal> newOrderQtyMap = getNewPlanOrderQtyFromCache();

        return (updateQtyMap == null || updateQtyMap.isEmpty())
                && (newOrderQtyMap == null || newOrderQtyMap.isEmpty());
    }

    /**
     * 在维度列信息Map中查找指定实体标识对应的维度序号
     *
     * @param fieldToColMap 分录字段标识 → 列信息Map
     * @param bdDimCnt 基础资料维度总数
     * @param targetEntityKey 目标实体标识（如bd_material、bos_org）
     * @return 维度序号（从1开始），未找到返回-1
     */
    private int findDimIndexByEntityKey(Map<String, Map<String, Object>> fieldToColMap, int bdDimCnt,
                                        String targetEntityKey) {
        for (int i = 1; i <= bdDimCnt; i++) {
            String entryField = BD_DIM_PREFIX + i;
            Map<String, Object> colInfo = fieldToColMap.get(entryField);
            if (colInfo != null) {
                Object entityKeyObj = colInfo.get("entityKey");
                if (entityKeyObj != null && targetEntityKey.equals(entityKeyObj.toString())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 新建计划订单
     *
     * @return 调用接口返回的结果 Map
     */
    private Map<String, Object> createNewPlanOrders() {
        Map<String, BigDecimal> newOrderQtyMap = getNewPlanOrderQtyFromCache();
        Map<String, Object> emptyResult = new HashMap<>(4);
        emptyResult.put("success", new ArrayList<>(0));
        emptyResult.put("failed", new ArrayList<>(0));
        if (newOrderQtyMap == null || newOrderQtyMap.isEmpty()) {
            return emptyResult;
        }

        Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
        String bdDimCntStr = (String) this.getPageCache().get(CACHE_BD_DIM_CNT);
        int bdDimCnt = bdDimCntStr == null ? 0 : Integer.parseInt(bdDimCntStr);

        // 查找各基础资料维度在分录中的位置（根据实体标识确定）
        int materialDimIndex = findDimIndexByEntityKey(fieldToColMap, bdDimCnt, ENTITY_BD_MATERIAL);
        int orgDimIndex = findDimIndexByEntityKey(fieldToColMap, bdDimCnt, ENTITY_BOS_ORG);
        int configuredCodeDimIndex = findDimIndexByEntityKey(fieldToColMap, bdDimCnt, ENTITY_BD_CONFIGUREDCODE);
        int trackNumberDimIndex = findDimIndexByEntityKey(fieldToColMap, bdDimCnt, ENTITY_BD_TRACKNUMBER);
        int projectDimIndex = findDimIndexByEntityKey(fieldToColMap, bdDimCnt, ENTITY_BD_PROJECT);
        int wbsDimIndex = findDimIndexByEntityKey(fieldToColMap, bdDimCnt, ENTITY_BD_WBS);

        // 有效 cacheKey 和对应的参数一一映射，保证 params 索引与 cacheKeyList 索引一致
        List<Map<String, Object>> params = new ArrayList<>(newOrderQtyMap.size());
        List<String> cacheKeyList = new ArrayList<>(newOrderQtyMap.size());
        for (Entry<String, BigDecimal> entry : newOrderQtyMap.entrySet()) {
            String cacheKey = entry.getKey();
            BigDecimal qty = entry.getValue();
            if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            // 解析 cacheKey 提取行号和分录字段名
            int sepIdx = cacheKey.indexOf('\u0001');
            int rowIndex = Integer.parseInt(cacheKey.substring(0, sepIdx));
            String fieldName = cacheKey.substring(sepIdx + 1);

            // 获取物料
            Long materialId = 0L;
            if (materialDimIndex > 0) {
                DynamicObject materialObj = (DynamicObject)this.getModel().getValue(
                        BD_DIM_PREFIX + materialDimIndex, rowIndex);
                materialId = materialObj == null ? 0L : materialObj.getLong("id");
            }

            // 获取组织
            Long orgId = 0L;
            if (orgDimIndex > 0) {
                DynamicObject orgObj = (DynamicObject)this.getModel().getValue(
                        BD_DIM_PREFIX + orgDimIndex, rowIndex);
                orgId = orgObj == null ? 0L : orgObj.getLong("id");
            }

            // 获取期间开始日期作为可用日期
            Date availableDate = null;
            Map<String, Object> periodColInfo = fieldToColMap.get(fieldName);
            if (periodColInfo != null) {
                availableDate = (Date) periodColInfo.get("periodStart");
            }

            Map<String, Object> param = new HashMap<>(16);
            param.put("material", materialId);
            param.put("proorpurorg", orgId);
            param.put("orderqty", qty);
            param.put("availabledate", availableDate);

            // 配置码
            if (configuredCodeDimIndex > 0) {
                DynamicObject ccObj = (DynamicObject)this.getModel().getValue(
                        BD_DIM_PREFIX + configuredCodeDimIndex, rowIndex);
                if (ccObj != null && ccObj.getLong("id") > 0) {
                    param.put("configuredcode", ccObj.getLong("id"));
                }
            }
            // 跟踪号
            if (trackNumberDimIndex > 0) {
                DynamicObject tnObj = (DynamicObject)this.getModel().getValue(
                        BD_DIM_PREFIX + trackNumberDimIndex, rowIndex);
                if (tnObj != null && tnObj.getLong("id") > 0) {
                    param.put("tracknumber", tnObj.getLong("id"));
                }
            }
            // 项目
            if (projectDimIndex > 0) {
                DynamicObject pjObj = (DynamicObject)this.getModel().getValue(
                        BD_DIM_PREFIX + projectDimIndex, rowIndex);
                if (pjObj != null && pjObj.getLong("id") > 0) {
                    param.put("project", pjObj.getLong("id"));
                }
            }
            // 项目任务
            if (wbsDimIndex > 0) {
                DynamicObject wbsObj = (DynamicObject)this.getModel().getValue(
                        BD_DIM_PREFIX + wbsDimIndex, rowIndex);
                if (wbsObj != null && wbsObj.getLong("id") > 0) {
                    param.put("wbs", wbsObj.getLong("id"));
                }
            }
            params.add(param);
            cacheKeyList.add(cacheKey);
        }

        if (params.isEmpty()) {
            return emptyResult;
        }

        // 合并子类提供的额外参数
        Map<String, Object> extraParams = getAutoGeneratePlanOrderExtraParams();
        if (extraParams != null && !extraParams.isEmpty()) {
            for (Map<String, Object> param : params) {
                param.putAll(extraParams);
            }
        }

        // 调用后台接口前为每条参数分配唯一ID，并记录 id→cacheKey 映射
        long[] genIds = DB.genGlobalLongIds(params.size());
        Map<Long, String> idToCacheKeyMap = new LinkedHashMap<>(params.size());
        for (int i = 0; i < params.size(); i++) {
            params.get(i).put("id", genIds[i]);
            idToCacheKeyMap.put(genIds[i], cacheKeyList.get(i));
        }

        IPlanOrderAutoGenerateService service = new PlanOrderAutoGenerateServiceImpl();
        long createStart = System.currentTimeMillis();
        logger.info("[PlanWorkbench] 开始调用自动生成计划订单接口, 参数数量=" + params.size());
        Map<String, Object> genResult = service.autoGeneratePlanOrder(params);
        logger.info("[PlanWorkbench] 自动生成计划订单接口调用完成, 耗时=" + (System.currentTimeMillis() - createStart) + "ms"
                + ", success=" + (genResult.get("success") instanceof List ? ((List<?>) genResult.get("success")).size() : 0)
                + ", failed=" + (genResult.get("failed") instanceof List ? ((List<?>) genResult.get("failed")).size() : 0));

        List<Long> genSuccessIds = (List<Long>)genResult.get("success");
        List<Map<String, Object>> genFailedList = (List<Map<String, Object>>)genResult.get("failed");

        // 利用预分配的计划订单ID匹配失败项，在失败原因前注入行号和期间
        if (genFailedList != null && !genFailedList.isEmpty()) {
            for (Map<String, Object> failed : genFailedList) {
                Object idObj = failed.get("id");
                Long failedId = idObj instanceof Long ? (Long) idObj : null;
                String cacheKey = failedId != null ? idToCacheKeyMap.get(failedId) : null;
                String origReason = failed.get("reason") == null ? "" : failed.get("reason").toString();
                if (cacheKey != null) {
                    int sepIdx2 = cacheKey.indexOf('\u0001');
                    int rowIndex = Integer.parseInt(cacheKey.substring(0, sepIdx2));
                    String fieldName = cacheKey.substring(sepIdx2 + 1);
                    // 将行号+期间+原因合并，作为前端展示用原因
                    String periodLabel = getPeriodLabel(fieldName);
                    failed.put("reason", String.format(ResManager.loadKDString(
                            "第%1$d行%2$s新建计划订单失败：%3$s", "AbstractPlanWorkbenchFormPlugin_34", "mpscmm-msplan-formplugin",
                            new Object[0]), rowIndex + 1, periodLabel, origReason));
                }
            }
        }

        // 锁定新建计划订单
        if (genSuccessIds != null && !genSuccessIds.isEmpty()) {
            lockNewPlanOrders(genSuccessIds);
        }

        // 构造已成功的缓存键集合（用于清理）
        Set<String> successCacheKeys = new HashSet<>(genSuccessIds != null ? genSuccessIds.size() : 0);
        if (genSuccessIds != null) {
            for (Long sid : genSuccessIds) {
                String ck = idToCacheKeyMap.get(sid);
                if (ck != null) {
                    successCacheKeys.add(ck);
                }
            }
        }

        // 先清理已成功的缓存条目，再判空，确保部分成功时缓存正确移除
        Map<String, Map<String, Object>> newOrderDetailsMap = getNewPlanOrderDetailsFromCache();
        Iterator<Entry<String, Map<String, Object>>> it = newOrderDetailsMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Map<String, Object>> cacheEntry = it.next();
            BigDecimal cacheQty = (BigDecimal) cacheEntry.getValue().get(KEY_QTY);
            if (cacheQty == null || cacheQty.compareTo(BigDecimal.ZERO) <= 0) {
                // 数量无效或为零，直接移除
                it.remove();
                continue;
            }
            if (successCacheKeys.contains(cacheEntry.getKey())) {
                // 单据已成功生成，从缓存移除
                it.remove();
            }
        }
        if (newOrderDetailsMap.isEmpty()) {
            this.getPageCache().remove(CACHE_NEW_PLAN_ORDER_QTY);
        } else {
            this.getPageCache().put(CACHE_NEW_PLAN_ORDER_QTY, SerializationUtils.serializeToBase64(newOrderDetailsMap));
        }

        return genResult;
    }

    /**
     * 锁定新建计划订单数据（防止并发修改）
     *
     * @param planOrderIds 新建的计划订单ID列表
     */
    private void lockNewPlanOrders(List<Long> planOrderIds) {
        if (planOrderIds == null || planOrderIds.isEmpty()) {
            return;
        }

        Set<Long> newIds = new HashSet<>(planOrderIds);
        Set<Long> lockedIds = new HashSet<>(newIds.size());
        Set<Long> failedIds = new HashSet<>(16);

        try (DataMutex dataMutex = DataMutex.create()) {
            List<Map<String, Object>> mutexRequireList = buildDataMutexParams(newIds, true);
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (Entry<String, Boolean> entry : mutexResult.entrySet()) {
                if (entry.getValue()) {
                    lockedIds.add(Long.parseLong(entry.getKey()));
                } else {
                    failedIds.add(Long.parseLong(entry.getKey()));
                }
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("新建计划订单加锁失败", "AbstractPlanWorkbenchFormPlugin_30",
                    "mpscmm-msplan-formplugin", new Object[0]);
            logger.error(msg, e);
            throw new KDBizException(msg);
        }

        // 将成功加锁的ID合并到 CACHE_LOCKED_PLAN_ORDER_IDS（与查询时加锁的ID统一管理）
        if (!lockedIds.isEmpty()) {
            String cacheLockedIds = this.getPageCache().get(CACHE_LOCKED_PLAN_ORDER_IDS);
            Set<Long> allLockedIds;
            if (StringUtils.isBlank(cacheLockedIds)) {
                allLockedIds = new HashSet<>(lockedIds);
            } else {
                allLockedIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheLockedIds);
                allLockedIds.addAll(lockedIds);
            }
            this.getPageCache().put(CACHE_LOCKED_PLAN_ORDER_IDS, SerializationUtils.serializeToBase64(allLockedIds));
        }

        // 部分失败：提示用户重新查询
        if (!failedIds.isEmpty()) {
            String msg = String.format(
                    ResManager.loadKDString("新建计划订单加锁失败，%d条订单未能获得锁，请重新查询", "AbstractPlanWorkbenchFormPlugin_10",
                            "mpscmm-msplan-formplugin", new Object[0]), failedIds.size());
            logger.warn(msg);
            this.getView().showTipNotification(msg);
        }
    }

    /**
     * 保存数据：修改计划订单数量 + 新建计划订单
     */
    private void saveData() {
        long saveStart = System.currentTimeMillis();
        Map<String, Object> updateResult = updatePlanOrder();
        List<Long> modifySuccessIds = (List<Long>)updateResult.get("success");
        List<Map<String, Object>> modifyFailedList = (List<Map<String, Object>>)updateResult.get("failed");

        Map<String, Object> createResult = createNewPlanOrders();
        List<Long> createSuccessIds = (List<Long>)createResult.get("success");
        List<Map<String, Object>> createFailedList = (List<Map<String, Object>>)createResult.get("failed");

        // 有新建成功的订单时刷新页面数据
        if (createSuccessIds != null && !createSuccessIds.isEmpty()) {
            refreshEntryView();
        }

        // 合并失败列表
        List<Map<String, Object>> allFailedList = new ArrayList<>(modifyFailedList.size() + createFailedList.size());
        allFailedList.addAll(modifyFailedList);
        allFailedList.addAll(createFailedList);

        logger.info("[PlanWorkbench] 保存数据完成, 总耗时=" + (System.currentTimeMillis() - saveStart) + "ms"
                + ", modifySuccess=" + (modifySuccessIds != null ? modifySuccessIds.size() : 0)
                + ", modifyFailed=" + modifyFailedList.size()
                + ", createSuccess=" + (createSuccessIds != null ? createSuccessIds.size() : 0)
                + ", createFailed=" + createFailedList.size());

        if (allFailedList.isEmpty()) {
            // 全部成功：根据是否有"修改"和"新建"分别展示提示
            boolean hasModify = modifySuccessIds != null && !modifySuccessIds.isEmpty();
            boolean hasCreate = createSuccessIds != null && !createSuccessIds.isEmpty();
            if (hasModify && hasCreate) {
                this.getView().showSuccessNotification(String.format(
                        ResManager.loadKDString("保存成功，修改%1$d条计划订单，新建%2$d条计划订单。","AbstractPlanWorkbenchFormPlugin_21", "mpscmm-msplan-formplugin", new Object[0]),
                        modifySuccessIds.size(), createSuccessIds.size()));
            } else if (hasModify) {
                this.getView().showSuccessNotification(String.format(
                        ResManager.loadKDString("保存成功，修改%d条计划订单。","AbstractPlanWorkbenchFormPlugin_22", "mpscmm-msplan-formplugin", new Object[0]),
                        modifySuccessIds.size()));
            } else if (hasCreate) {
                this.getView().showSuccessNotification(String.format(
                        ResManager.loadKDString("保存成功，新建%d条计划订单。","AbstractPlanWorkbenchFormPlugin_23", "mpscmm-msplan-formplugin", new Object[0]),
                        createSuccessIds.size()));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有需要保存的计划订单数据", "AbstractPlanWorkbenchFormPlugin_24", "mpscmm-msplan-formplugin", new Object[0]));
            }

        } else {
            // 有失败：按修改/新建分别展示成功、失败条数
            StringBuilder titleBuilder = new StringBuilder();

            int modifySuccessCnt = modifySuccessIds != null ? modifySuccessIds.size() : 0;
            int createSuccessCnt = createSuccessIds != null ? createSuccessIds.size() : 0;
            int modifyFailCnt = modifyFailedList.size();
            int createFailCnt = createFailedList.size();

            boolean hasModify = modifySuccessCnt > 0 || modifyFailCnt > 0;
            boolean hasCreate = createSuccessCnt > 0 || createFailCnt > 0;

            if (hasModify) {
                if (modifySuccessCnt > 0 && modifyFailCnt > 0) {
                    titleBuilder.append(String.format(
                            ResManager.loadKDString("修改计划订单：成功%1$d条，失败%2$d条", "AbstractPlanWorkbenchFormPlugin_9", "mpscmm-msplan-formplugin", new Object[0]),
                            modifySuccessCnt, modifyFailCnt));
                } else if (modifySuccessCnt > 0) {
                    titleBuilder.append(String.format(
                            ResManager.loadKDString("修改计划订单：成功%d条", "AbstractPlanWorkbenchFormPlugin_16", "mpscmm-msplan-formplugin", new Object[0]),
                            modifySuccessCnt));
                } else {
                    titleBuilder.append(String.format(
                            ResManager.loadKDString("修改计划订单：失败%d条", "AbstractPlanWorkbenchFormPlugin_17", "mpscmm-msplan-formplugin", new Object[0]),
                            modifyFailCnt));
                }
            }

            if (hasCreate) {
                if (titleBuilder.length() > 0) {
                    titleBuilder.append("; ");
                }
                if (createSuccessCnt > 0 && createFailCnt > 0) {
                    titleBuilder.append(String.format(
                            ResManager.loadKDString("新建计划订单：成功%1$d条，失败%2$d条", "AbstractPlanWorkbenchFormPlugin_15", "mpscmm-msplan-formplugin", new Object[0]),
                            createSuccessCnt, createFailCnt));
                } else if (createSuccessCnt > 0) {
                    titleBuilder.append(String.format(
                            ResManager.loadKDString("新建计划订单：成功%d条", "AbstractPlanWorkbenchFormPlugin_18", "mpscmm-msplan-formplugin", new Object[0]),
                            createSuccessCnt));
                } else {
                    titleBuilder.append(String.format(
                            ResManager.loadKDString("新建计划订单：失败%d条", "AbstractPlanWorkbenchFormPlugin_19", "mpscmm-msplan-formplugin", new Object[0]),
                            createFailCnt));
                }
            }
            // 失败原因逐行拼接
            StringBuilder failReasons = new StringBuilder();
            for (Map<String, Object> failed : allFailedList) {
                if (failReasons.length() > 0) {
                    failReasons.append("\n");
                }
                failReasons.append(failed.get("reason"));
            }
            this.getView().showMessage(titleBuilder.toString(), failReasons.toString(), MessageTypes.Default);
        }
    }

    /**
     * 从缓存中读取修改的计划订单数量，并调用后台接口
     *
     * @return 调用接口返回的结果 Map
     */
    private Map<String, Object> updatePlanOrder() {
        Map<Long, Map<String, Object>> updateQtyMap = getUpdatePlanOrderQtyFromCache();
        Map<String, Object> emptyResult = new HashMap<>(4);
        emptyResult.put("success", new ArrayList<>(0));
        emptyResult.put("failed", new ArrayList<>(0));
        if (updateQtyMap == null || updateQtyMap.isEmpty()) {
            return emptyResult;
        }
        List<Map<String, Object>> params = new ArrayList<>(updateQtyMap.size());
        for (Entry<Long, Map<String, Object>> entry : updateQtyMap.entrySet()) {
            Map<String, Object> updateInfo = entry.getValue();
            BigDecimal newQty = (BigDecimal) updateInfo.get("returnUpdateNewQty");
            Map<String, Object> param = new HashMap<>(4);
            param.put("id", entry.getKey());
            param.put("orderqty", newQty);
            params.add(param);
        }

        IPlanOrderModifyQtyService service = new PlanOrderModifyQtyServiceImpl();

        long modifyStart = System.currentTimeMillis();
        logger.info("[PlanWorkbench] 开始调用修改计划订单数量接口, 参数数量=" + params.size());
        Map<String, Object> result = service.modifyPlanOrderQty(params);
        logger.info("[PlanWorkbench] 修改计划订单数量接口调用完成, 耗时=" + (System.currentTimeMillis() - modifyStart) + "ms"
                + ", success=" + (result.get("success") instanceof List ? ((List<?>) result.get("success")).size() : 0)
                + ", failed=" + (result.get("failed") instanceof List ? ((List<?>) result.get("failed")).size() : 0));
        List<Long> successIds = (List<Long>)result.get("success");
        List<Map<String, Object>> failedList = (List<Map<String, Object>>)result.get("failed");

        // 先收集失败 id，再统一替换 billNo
        if (failedList != null && !failedList.isEmpty()) {
            Set<Long> failedIds = new HashSet<>(failedList.size());
            for (Map<String, Object> failed : failedList) {
                Object idObj = failed.get("id");
                if (idObj instanceof Long) {
                    failedIds.add((Long) idObj);
                }
            }
            // 单次批量查失败单据 billno，用于将原因中的 id 替换为 billno
            Map<Long, String> billNoMap = loadPlanOrderBillNos(failedIds);
            for (Map<String, Object> failed : failedList) {
                Object idObj = failed.get("id");
                Long failedId = idObj instanceof Long ? (Long) idObj : null;
                String origReason = failed.get("reason") == null ? "" : failed.get("reason").toString();
                String reason = origReason;
                // 优先使用 billno 替换，查不到时保留原文
                if (failedId != null) {
                    String billNo = billNoMap.get(failedId);
                    if (StringUtils.isNotBlank(billNo)) {
                        reason = origReason.replace("[" + failedId + "]", "[" + billNo + "]");
                    }
                }
                // 第N行+期间+原因；未命中缓存时降级为仅原因
                Map<String, Object> cacheInfo = failedId != null ? updateQtyMap.get(failedId) : null;
                Object rowIndexObj = cacheInfo != null ? cacheInfo.get(KEY_ROW_INDEX) : null;
                Object fieldNameObj = cacheInfo != null ? cacheInfo.get(KEY_FIELD_NAME) : null;
                if (rowIndexObj instanceof Integer && fieldNameObj != null) {
                    int rowIndex = (Integer) rowIndexObj;
                    String periodLabel = getPeriodLabel(fieldNameObj.toString());
                    failed.put("reason", String.format(ResManager.loadKDString(
                            "第%1$d行%2$s：%3$s", "AbstractPlanWorkbenchFormPlugin_35", "mpscmm-msplan-formplugin",
                            new Object[0]), rowIndex + 1, periodLabel, reason));
                } else {
                    failed.put("reason", reason);
                }
            }
        }

        // 修改成功：移除缓存
        if (successIds != null && !successIds.isEmpty()) {
            for (Long successId : successIds) {
                updateQtyMap.remove(successId);
            }
        }

        // 回写剩余未成功的修改记录
        if (updateQtyMap.isEmpty()) {
            this.getPageCache().remove(CACHE_UPDATE_PLAN_ORDER_QTY);
        } else {
            this.getPageCache().put(CACHE_UPDATE_PLAN_ORDER_QTY, SerializationUtils.serializeToBase64(updateQtyMap));
        }

        return result;
    }

    /**
     * 批量加载计划订单单据号（用于将原因中的 id 替换为 billno 展示）
     *
     * @param ids 计划订单ID集合
     * @return id → billno 映射，未查到的 id 在映射中返回 null
     */
    private Map<Long, String> loadPlanOrderBillNos(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection arr = QueryServiceHelper.query(
                "mrp_planorder", "id,billno",
                new QFilter[] { new QFilter("id", "in", ids.toArray()) });
        Map<Long, String> result = new HashMap<>(arr.size());
        for (DynamicObject d : arr) {
            result.put(d.getLong("id"), d.getString("billno"));
        }
        return result;
    }

    /**
     * 根据分录字段标识从缓存取期间名称
     *
     * @param fieldName 分录字段标识（如 period1）
     * @return 期间显示名称，缓存缺失时降级返回字段标识本身；均为空返回空串
     */
    private String getPeriodLabel(String fieldName) {
        if (StringUtils.isBlank(fieldName)) {
            return "";
        }
        Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
        if (fieldToColMap != null) {
            Map<String, Object> colInfo = fieldToColMap.get(fieldName);
            if (colInfo != null) {
                Object name = colInfo.get("fieldName");
                if (name != null && !StringUtils.isBlank(name.toString())) {
                    return name.toString();
                }
            }
        }
        return fieldName;
    }

    /* ==================== 缓存读写 ==================== */

    /**
     * 重置页面缓存
     */
    private void resetPageCache() {
        this.getPageCache().remove(CACHE_BD_DIM_CNT);
        this.getPageCache().remove(CACHE_PERIOD_CNT);
        this.getPageCache().remove(CACHE_FIELD_TO_COL_MAP);
        this.getPageCache().remove(CACHE_EDITABLE_INDICATOR);
        this.getPageCache().remove(CACHE_HYPER_CLICK_FIELD);
        this.getPageCache().remove(CACHE_HYPER_CLICK_INDEX);
        this.getPageCache().remove(CACHE_UPDATE_PLAN_ORDER_QTY);
        this.getPageCache().remove(CACHE_EDITABLE_PERIOD_RANGE);
        this.getPageCache().remove(CACHE_NEW_PLAN_ORDER_QTY);
        this.getPageCache().remove(CACHE_AFFECTED_DIM_KEYS);
        this.getPageCache().remove(CACHE_PLAN_PERIODS);
    }

    /**
     * 处理计划订单编辑表单回调：将回填数量写入当前行对应期间字段，缓存更新订单，
     * 并刷新同行日期范围覆盖更新订单的其他期间列
     *
     * @param returnData 页面关闭回调返回数据
     */
    private void handlePlanOrderFormCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnDataMap = (Map<String, Object>)returnData;

        BigDecimal sumQty = (BigDecimal)returnDataMap.get("returnSumQty");
        Map<Long, Map<String, Object>> updateInfoMap = (Map<Long, Map<String, Object>>)returnDataMap.get("returnUpdateInfo");

        /* 获取超链接信息 */
        String field = this.getPageCache().get(CACHE_HYPER_CLICK_FIELD);
        String indexStr = this.getPageCache().get(CACHE_HYPER_CLICK_INDEX);
        int rowIndex = Integer.parseInt(indexStr);

        this.getPageCache().remove(CACHE_HYPER_CLICK_INDEX);
        this.getPageCache().remove(CACHE_HYPER_CLICK_INDEX);

        /* 回填数量到当前行对应期间字段 */
        this.getModel().beginInit();
        try {
            this.getModel().setValue(field, sumQty, rowIndex);

            /* 更新缓存中计划订单数量信息 */
            if (updateInfoMap != null && !updateInfoMap.isEmpty()) {
                /* 为每条更新信息附加维度键、指标编码、行号和字段名，供重算公式和保存失败提示使用 */
                String dimKey = getDimKeyForRow(rowIndex);
                DynamicObject indicatorObj = (DynamicObject) this.getModel().getValue("keyindicator", rowIndex);
                String indicatorNumber = indicatorObj != null ? indicatorObj.getString("number") : null;
                for (Entry<Long, Map<String, Object>> entry : updateInfoMap.entrySet()) {
                    entry.getValue().put(KEY_DIM_KEY, dimKey);
                    entry.getValue().put(KEY_INDICATOR_NUMBER, indicatorNumber);
                    entry.getValue().put(KEY_ROW_INDEX, rowIndex);
                    entry.getValue().put(KEY_FIELD_NAME, field);
                }
                updateCachePlanOrderQty(updateInfoMap);

                /* 刷新日期范围覆盖更新订单的其他期间列 */
                refreshRelatedPeriodQty(field, rowIndex, updateInfoMap);
            }
        } finally {
            this.getModel().endInit();
            refreshEntryView();
        }

        /* 加入受影响指标维度键 */
        addToAffectedDimKeys(rowIndex);
    }

    /**
     * 刷新关联期间列的计划订单数量（跳过原始修改的期间列）
     * <p>
     * 当订单日期落在某期间范围内时，将该订单的数量差值累加到该期间。
     * 调用点必须在 beginInit()…endInit() 块内。
     * </p>
     *
     * @param field        原始修改的期间字段标识
     * @param rowIndex     分录行索引
     * @param updateInfoMap 计划订单更新信息Map（key: 计划订单ID, value: 包含returnUpdateDate/returnUpdateOriQty/returnUpdateNewQty）
     */
    private void refreshRelatedPeriodQty(String field, int rowIndex, Map<Long, Map<String, Object>> updateInfoMap) {
        refreshPeriodQtyByDateRange(field, rowIndex, (periodStart, periodEnd) ->
                getPeriodTotalDiff(updateInfoMap, periodStart, periodEnd));
    }

    /**
     * 刷新关联期间列的计划订单数量（新建计划订单版本）
     * <p>
     * 当用户在单元格新建计划订单时，检查订单日期是否在各期间范围内，
     * 并将差值累加到对应期间。跳过原始修改的字段。
     * 调用点必须在 beginInit()…endInit() 块内。
     * </p>
     *
     * @param field     原始新建计划订单的期间字段标识（如 period3）
     * @param rowIndex  分录行索引
     * @param orderDate 新建计划订单的日期
     * @param diff      数量差值（newQty - oldQty）
     */
    private void refreshRelatedPeriodQty(String field, int rowIndex, Date orderDate, BigDecimal diff) {
        refreshPeriodQtyByDateRange(field, rowIndex, (periodStart, periodEnd) ->
                (!orderDate.before(periodStart) && !orderDate.after(periodEnd)) ? diff : BigDecimal.ZERO);
    }

    /**
     * 按日期范围逐期间刷新计划订单数量的公共逻辑
     * <p>
     * 遍历所有期间字段，对于非源字段通过 diffCalculator 计算期间总差量，
     * 累加到期间原值上。
     * 调用点必须在 beginInit()…endInit() 块内。
     * </p>
     *
     * @param skipField        跳过的原始字段（避免重复处理原始修改字段）
     * @param rowIndex         分录行索引
     * @param diffCalculator   根据期间范围计算差量的函数
     */
    private void refreshPeriodQtyByDateRange(String skipField, int rowIndex,
                                             BiFunction<Date, Date, BigDecimal> diffCalculator) {
        Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();

        for (Entry<String, Map<String, Object>> entry : fieldToColMap.entrySet()) {
            String entryField = entry.getKey();
            Map<String, Object> colInfo = entry.getValue();

            // 只处理期间列
            if (!"period".equals(colInfo.get("colType")))
                continue;
            // 跳过原始修改的字段
            if (entryField.equals(skipField))
                continue;

            Date periodStart = (Date) colInfo.get("periodStart");
            Date periodEnd = (Date) colInfo.get("periodEnd");
            if (periodStart == null || periodEnd == null)
                continue;

            BigDecimal totalDiff = diffCalculator.apply(periodStart, periodEnd);
            if (totalDiff.compareTo(BigDecimal.ZERO) == 0)
                continue;

            BigDecimal currentQty = (BigDecimal) this.getModel().getValue(entryField, rowIndex);
            if (currentQty == null) {
                currentQty = BigDecimal.ZERO;
            }
            this.getModel().setValue(entryField, currentQty.add(totalDiff), rowIndex);
        }
    }

    /**
     * 计算期间范围内所有计划订单数量变更的总差量（newQty - oldQty）
     * <p>
     * 仅累加落在 [periodStart, periodEnd] 范围内的订单日期的差量。
     * </p>
     *
     * @param updateInfoMap 计划订单更新信息Map
     * @param periodStart   期间开始日期
     * @param periodEnd     期间结束日期
     * @return 该期间范围内所有订单数量变更的总差量（正数=增加，负数=减少）
     */
    private BigDecimal getPeriodTotalDiff(Map<Long, Map<String, Object>> updateInfoMap,
                                          Date periodStart, Date periodEnd) {
        BigDecimal totalDiff = BigDecimal.ZERO;
        for (Entry<Long, Map<String, Object>> updateEntry : updateInfoMap.entrySet()) {
            Map<String, Object> updateInfo = updateEntry.getValue();
            Date updateDate = (Date) updateInfo.get("returnUpdateDate");
            if (updateDate == null)
                continue;
            // 仅累加落在当前期间范围内的订单
            if (updateDate.before(periodStart) || updateDate.after(periodEnd))
                continue;

            BigDecimal oldQty = (BigDecimal) updateInfo.get("returnUpdateOriQty");
            BigDecimal newQty = (BigDecimal) updateInfo.get("returnUpdateNewQty");
            if (oldQty != null && newQty != null) {
                BigDecimal diff = newQty.subtract(oldQty);
                totalDiff = totalDiff.add(diff);
            }
        }
        return totalDiff;
    }

    /**
     * 将返回的计划订单数量信息合并到修改计划订单数量缓存
     *
     * @param updateInfoMap 计划订单数量信息
     */
    private void updateCachePlanOrderQty(Map<Long, Map<String, Object>> updateInfoMap) {
        Map<Long, Map<String, Object>> cachedUpdateMap = getUpdatePlanOrderQtyFromCache();
        for (Entry<Long, Map<String, Object>> entry : updateInfoMap.entrySet()) {
            Map<String, Object> cachedInfo = cachedUpdateMap.get(entry.getKey());
            if (cachedInfo != null) {
                cachedInfo.put("returnUpdateNewQty", entry.getValue().get("returnUpdateNewQty"));
            } else {
                cachedUpdateMap.put(entry.getKey(), entry.getValue());
            }
        }
        this.getPageCache().put(CACHE_UPDATE_PLAN_ORDER_QTY, SerializationUtils.serializeToBase64(cachedUpdateMap));
    }

    /**
     * 从缓存中获取修改计划订单数量
     *
     * @return 修改计划订单数量Map
     */
    private Map<Long, Map<String, Object>> getUpdatePlanOrderQtyFromCache() {
        String cacheUpdatePlanOrderQty = this.getPageCache().get(CACHE_UPDATE_PLAN_ORDER_QTY);
        Map<Long, Map<String, Object>> updateQtyMap;
        if (StringUtils.isBlank(cacheUpdatePlanOrderQty)) {
            updateQtyMap = new HashMap<>(16);
        } else {
            updateQtyMap = (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(cacheUpdatePlanOrderQty);
        }
        return updateQtyMap;
    }

    /**
     * 超链接点击后跳转至计划订单编辑表单
     *
     * @param fieldName 分录列字段名
     * @param rowIndex  分录行索引
     * @param indicatorId 指标id
     */
    private void showPlanOrderEditForm(String fieldName, int rowIndex, long indicatorId) {
        // 缓存点击位置对应分录字段及分录行索引
        this.getPageCache().put(CACHE_HYPER_CLICK_FIELD, fieldName);
        this.getPageCache().put(CACHE_HYPER_CLICK_INDEX, String.valueOf(rowIndex));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msplan_planorderedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //返回回调
        parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_UPDATE_PLAN_ORDER));

        /* 构造参数 */
        // 指标id
        parameter.setCustomParam("paramKeyIndicator", String.valueOf(indicatorId));
        // 基础资料维度
        String bdDimCntStr = (String) this.getPageCache().get(CACHE_BD_DIM_CNT);
        int bdDimCnt = bdDimCntStr == null ? 0 : Integer.parseInt(bdDimCntStr);
        /* 从缓存中获取分录列字段信息Map */
        Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
        // 获取基础资料维度map
        Map<String, Long> bdDimMap = new HashMap<>(bdDimCnt);
        for (int i = 1; i <= bdDimCnt; i++) {
            String entryField = BD_DIM_PREFIX + i;
            Map<String, Object> columnInfo = fieldToColMap.get(entryField);
            String fieldKey = columnInfo.get("fieldKey").toString();

            DynamicObject dimValue = (DynamicObject)this.getModel().getValue(entryField, rowIndex);
            long dimValueId = dimValue == null ? 0L : dimValue.getLong("id");
            bdDimMap.put(fieldKey, dimValueId);
        }
        String bdDimStr = SerializationUtils.serializeToBase64(bdDimMap);
        parameter.setCustomParam("paramBdDim", bdDimStr);

        // 期间开始日期
        Map<String, Object> periodColInfo = fieldToColMap.get(fieldName);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date periodStart = (Date)periodColInfo.get("periodStart");
        String periodStartStr = sdf.format(periodStart);
        parameter.setCustomParam("paramPeriodStart", periodStartStr);
        // 期间结束日期
        Date periodEnd = (Date)periodColInfo.get("periodEnd");
        String periodEndStr = sdf.format(periodEnd);
        parameter.setCustomParam("paramPeriodEnd", periodEndStr);
        // 将已修改的计划订单数量传给表单
        Map<Long, Map<String, Object>> cachedUpdateMap = getUpdatePlanOrderQtyFromCache();
        Map<Long, BigDecimal> modifiedQtyMap = new HashMap<>(cachedUpdateMap.size());
        for (Entry<Long, Map<String, Object>> entry : cachedUpdateMap.entrySet()) {
            BigDecimal newQty = (BigDecimal) entry.getValue().get("returnUpdateNewQty");
            modifiedQtyMap.put(entry.getKey(), newQty);
        }
        parameter.setCustomParam("paramModifiedQty", SerializationUtils.serializeToBase64(modifiedQtyMap));

        // 关键数字的自定义过滤条件
        Set<Long> indicatorIdSet = new HashSet<>(2);
        indicatorIdSet.add(indicatorId);
        Map<Long, Keyindicator> keyindicatorMap = transEditableIndicator(indicatorIdSet);
        Keyindicator keyindicator = keyindicatorMap.get(indicatorId);
        if (keyindicator != null) {
            QFilter cusFilter = buildQueryFilter(keyindicator);
            if (cusFilter != null) {
                parameter.setCustomParam("paramCusFilter", SerializationUtils.serializeToBase64(cusFilter));
            }
        }

        this.getView().showForm(parameter);
    }

    /**
     * 缓存可编辑指标
     *
     * @param editableIndicator 可编辑指标
     */
    private void cacheEditableIndicator(Set<Long> editableIndicator) {
        String s = SerializationUtils.serializeToBase64(editableIndicator);
        this.getPageCache().put(CACHE_EDITABLE_INDICATOR, s);
    }

    /**
     * 将可编辑指标从缓存中取出
     *
     * @return 可编辑指标
     */
    private Set<Long> getEditableIndicatorFromCache() {
        String s = this.getPageCache().get(CACHE_EDITABLE_INDICATOR);
        if (StringUtils.isBlank(s)) {
            return new HashSet<>(0);
        }
        return (Set<Long>)SerializationUtils.deSerializeFromBase64(s);
    }

    /**
     * 缓存分录列字段信息Map
     *
     * @param fieldToColMap 分录列字段信息Map
     */
    private void cacheFieldToColMap(Map<String, Map<String, Object>> fieldToColMap) {
        String s = SerializationUtils.serializeToBase64(fieldToColMap);
        this.getPageCache().put(CACHE_FIELD_TO_COL_MAP, s);
    }

    /**
     * 从缓存中获取分录列字段信息Map
     *
     * @return 分录列字段信息Map
     */
    private Map<String, Map<String, Object>> getFieldToColMapFromCache() {
        String s = this.getPageCache().get(CACHE_FIELD_TO_COL_MAP);
        if (StringUtils.isBlank(s)) {
            return new HashMap<>(0);
        }
        return (Map<String, Map<String, Object>>)SerializationUtils.deSerializeFromBase64(s);
    }

    /* ==================== 可编辑期间范围 ==================== */

    /**
     * 从缓存获取可编辑指标ID与可编辑期间范围的映射
     *
     * @return 可编辑指标ID → 可编辑期间范围Map
     */
    private Map<Long, int[]> getEditablePeriodRangeFromCache() {
        String cacheRange = this.getPageCache().get(CACHE_EDITABLE_PERIOD_RANGE);
        if (StringUtils.isBlank(cacheRange)) {
            return new HashMap<>(0);
        }
        return (Map<Long, int[]>) SerializationUtils.deSerializeFromBase64(cacheRange);
    }

    /**
     * 缓存可编辑期间范围Map到页面缓存
     *
     * @param periodRangeMap 可编辑期间范围Map
     */
    private void cacheEditablePeriodRange(Map<Long, int[]> periodRangeMap) {
        if (periodRangeMap == null || periodRangeMap.isEmpty()) {
            return;
        }
        String s = SerializationUtils.serializeToBase64(periodRangeMap);
        this.getPageCache().put(CACHE_EDITABLE_PERIOD_RANGE, s);
    }

    /**
     * 获取指标与期间范围的Map
     *
     * @param editableIndicator 可编辑指标
     * @return 可编辑指标ID → 可编辑期间范围Map，int[]=[editStart, editEnd]
     */
    private Map<Long, int[]> getEditablePeriodRange(Set<Long> editableIndicator) {
        Map<Long, int[]> periodRangeMap = new HashMap<>(4);
        if (editableIndicator == null || editableIndicator.isEmpty()) {
            return periodRangeMap;
        }

        DynamicObject schemeFilter = (DynamicObject) this.getModel().getValue(KEY_SCHEME_FILTER);
        if (schemeFilter == null) {
            return periodRangeMap;
        }
        DynamicObjectCollection keyIndEntry = schemeFilter.getDynamicObjectCollection("entryentitydkdt");
        if (keyIndEntry == null || keyIndEntry.isEmpty()) {
            return periodRangeMap;
        }

        for (DynamicObject row : keyIndEntry) {
            DynamicObject keyIndicator = row.getDynamicObject("keyindicator");
            if (keyIndicator == null) {
                continue;
            }
            long indicatorId = keyIndicator.getLong("id");
            if (!editableIndicator.contains(indicatorId)) {
                continue;
            }
            int editStart = row.getInt(KEY_EDIT_START);
            int editEnd = row.getInt(KEY_EDIT_END);
            // 两者均为0表示不限制范围
            if (editStart == 0 && editEnd == 0) {
                continue;
            }
            periodRangeMap.put(indicatorId, new int[]{editStart, editEnd});
        }

        return periodRangeMap;
    }

    /**
     * 判断指定期间是否在可编辑范围内
     *
     * @param indicatorId     指标ID
     * @param periodIndex     期间索引（从1开始）
     * @param periodRangeMap       可编辑期间范围Map
     * @return true表示可编辑
     */
    private boolean isPeriodEditable(long indicatorId, int periodIndex, Map<Long, int[]> periodRangeMap) {
        if (periodRangeMap == null || periodRangeMap.isEmpty()) {
            return true;
        }

        int[] range = periodRangeMap.get(indicatorId);
        if (range == null) {
            // 该指标没有期间范围限制
            return true;
        }

        int editStart = range[0];
        int editEnd = range[1];

        // 两者均为0表示不限制
        if (editStart == 0 && editEnd == 0) {
            return true;
        }

        return periodIndex >= editStart && periodIndex <= editEnd;
    }

    /* ==================== 刷新分录 ==================== */

    /**
     * 刷新分录数据渲染
     *
     * <p>在此方法执行期间将缓存数据存入渲染辅助字段，
     * 避免 {@link #packageData} 监听器中反复读取 PageCache。
     */
    private void refreshEntryView() {
        renderEditableIndicator = getEditableIndicatorFromCache();
        renderPeriodRangeMap = getEditablePeriodRangeFromCache();
        renderTotalPeriodFields = loadTotalPeriodFieldsFromCache();
        try {
            EntryGrid grid = this.getControl(KEY_ENTRY_ENTITY);
            grid.addPackageDataListener(this::packageData);
            this.getView().updateView(KEY_ENTRY_ENTITY);
            setPeriodColEnable();
        } finally {
            renderEditableIndicator = null;
            renderPeriodRangeMap = null;
            renderTotalPeriodFields = null;
        }
    }

    /**
     * 从缓存载入按一期总量显示的期间字段集合
     *
     * @return 按一期总量显示的期间字段标识集合
     */
    private Set<String> loadTotalPeriodFieldsFromCache() {
        Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
        if (fieldToColMap == null || fieldToColMap.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<String> totalFields = new HashSet<>(fieldToColMap.size());
        for (Entry<String, Map<String, Object>> entry : fieldToColMap.entrySet()) {
            Map<String, Object> colInfo = entry.getValue();
            if (colInfo != null && "period".equals(colInfo.get("colType"))
                    && PlanPeriodShowTypeEnum.BY_TOTAL.getValue().equals(colInfo.get("showType"))) {
                totalFields.add(entry.getKey());
            }
        }
        return totalFields;
    }

    /**
     * 设置期间列是否可编辑
     *
     * <ul>
     *   <li>指标不可编辑时，该行所有期间列均不可编辑</li>
     *   <li>指标可编辑时，按一期总量列和超出可编辑期间范围的列不可编辑</li>
     *   <li>已有数量且非新建计划订单的期间列不可编辑，其余可编辑</li>
     * </ul>
     */
    private void setPeriodColEnable() {
        Set<Long> editableIndicator = renderEditableIndicator != null ? renderEditableIndicator : getEditableIndicatorFromCache();
        String periodCntStr = (String) this.getPageCache().get(CACHE_PERIOD_CNT);
        int periodCnt = periodCntStr == null ? 0 : Integer.parseInt(periodCntStr);
        // 读取可编辑期间范围（优先渲染缓存，避免重复读取 PageCache）
        Map<Long, int[]> periodRangeMap = renderPeriodRangeMap != null ? renderPeriodRangeMap : getEditablePeriodRangeFromCache();
        /* 获取已新建计划订单明细，用于判断单元格是否是新建计划订单 */
        Map<String, BigDecimal> newOrderQtyMap = getNewPlanOrderQtyFromCache();
        /* 获取按一期总量显示的期间字段集合，此类列作为汇总列始终置为不可编辑 */
        Set<String> totalFields = renderTotalPeriodFields != null ? renderTotalPeriodFields : loadTotalPeriodFieldsFromCache();
        if (periodCnt > 0) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = (DynamicObject)entry.get(i);
                DynamicObject keyIndicator = row.getDynamicObject("keyindicator");
                long keyIndId = keyIndicator == null ? 0 : keyIndicator.getLong("id");
                if (editableIndicator.contains(keyIndId)) {
                    List<String> lockCols = new ArrayList<>(periodCnt);
                    List<String> unLockCols = new ArrayList<>(periodCnt);

                    for (int j = 1; j <= periodCnt; j++) {
                        // 按一期总量显示的期间列始终不可编辑
                        if (totalFields.contains(PERIOD_PREFIX + j)) {
                            lockCols.add(PERIOD_PREFIX + j);
                            continue;
                        }
                        // 不在可编辑期间范围内的期间列不可编辑
                        if (!isPeriodEditable(keyIndId, j, periodRangeMap)) {
                            lockCols.add(PERIOD_PREFIX + j);
                            continue;
                        }
                        BigDecimal periodQty = (BigDecimal)this.getModel().getValue(PERIOD_PREFIX + j, i);
                        String newQtyKey = new StringBuilder().append(i).append('\u0001').append(PERIOD_PREFIX).append(j).toString();
                        boolean isNewOrder = newOrderQtyMap.containsKey(newQtyKey);

                        if (periodQty != null && BigDecimal.ZERO.compareTo(periodQty) < 0 && !isNewOrder) {
                            lockCols.add(PERIOD_PREFIX + j);
                        } else {
                            unLockCols.add(PERIOD_PREFIX + j);
                        }
                    }
                    this.getView().setEnable(Boolean.FALSE, i, lockCols.toArray(new String[0]));
                    this.getView().setEnable(Boolean.TRUE, i, unLockCols.toArray(new String[0]));
                } else {
                    List<String> lockCols = new ArrayList<>(periodCnt);
                    for (int j = 1; j <= periodCnt; j++) {
                        lockCols.add(PERIOD_PREFIX + j);
                    }
                    this.getView().setEnable(Boolean.FALSE, i, lockCols.toArray(new String[0]));
                }
            }
        }
    }

    /* ==================== 数据获取 ==================== */

    /**
     * 获取当前工作台可编辑的关键数字ID集合
     *
     * <p>流程：获取计划方案 → 其下关联的关键数字 ID → 查询关键数字是否可编辑 → 可编辑的关键数字ID
     *
     * @return 可编辑的关键数字ID集合
     */
    private Set<Long> getEditableKeyData() {
        DynamicObject schemeFilter = (DynamicObject) this.getModel().getValue(KEY_SCHEME_FILTER);
        if (schemeFilter == null) {
            return new HashSet<>(0);
        }

        DynamicObjectCollection keyIndEntry = schemeFilter.getDynamicObjectCollection("entryentitydkdt");
        List<Long> keyIndIds = new ArrayList<>(keyIndEntry.size());
        for (DynamicObject row : keyIndEntry) {
            DynamicObject keyIndicator = row.getDynamicObject("keyindicator");
            if (keyIndicator != null) {
                keyIndIds.add(keyIndicator.getLong("id"));
            }
        }
        if (keyIndIds.isEmpty()) {
            return new HashSet<>(0);
        }

        QFilter[] filters = new QFilter[] {
            new QFilter("id", "in", keyIndIds),
            new QFilter("editable", "=", true)
        };
        Map<Object, DynamicObject> keyIndMap = BusinessDataServiceHelper.loadFromCache("msplan_keyindicator", "id", filters);

        if (keyIndMap == null || keyIndMap.isEmpty()) {
            return new HashSet<>(0);
        }
        return keyIndMap.values().stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
    }

    /* ==================== 数据填充 ==================== */

    /**
     * 填充分录数据
     *
     * @param detailData   后台查询返回的明细数据
     * @param colToFieldMap 列标识→分录字段标识的映射
     */
    private void fillDetailData(Map<String, Object> detailData, Map<String, String> colToFieldMap) {
        long fillStart = System.currentTimeMillis();
        List<Map<String, Object>> columns = (List<Map<String, Object>>)detailData.get("columns");

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (Map<String, Object> row : columns) {
            String fieldKey = (String)row.get("fieldKey");
            String entryFieldKey = colToFieldMap.get(fieldKey);
            vs.addField(entryFieldKey);
        }

        Object[] values = (Object[])detailData.get("values");
        for (Object value : values) {
            Object[] rowData = (Object[])value;
            vs.addRow(rowData);
        }

        model.batchCreateNewEntryRow(KEY_ENTRY_ENTITY, vs);
        model.endInit();
        refreshEntryView();

        logger.info("[PlanWorkbench] 前端赋值刷新完成, 耗时=" + (System.currentTimeMillis() - fillStart)
                + "ms, 列数=" + columns.size()
                + ", 行数=" + values.length);
    }

    /**
     * 设置分录字段是否显示
     *
     * @param columns       后台返回的列信息
     * @param colToFieldMap 列标识→分录字段标识的映射
     * @param fieldToColMap 分录字段标识→列信息Map
     */
    private void setEntryFieldVisible(List<Map<String, Object>> columns, Map<String, String> colToFieldMap,
        Map<String, Map<String, Object>> fieldToColMap) {
        int bdDimIndex = 1;
        int periodIndex = 1;
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        for (Map<String, Object> column : columns) {
            String colType = (String)column.get("colType");
            String fieldKey = (String)column.get("fieldKey");
            String fieldName = (String)column.get("fieldName");
            if ("dim".equals(colType)) {
                String fieldType = (String)column.get("fieldType");
                if ("basedata".equals(fieldType)) {
                    if (bdDimIndex > BD_DIM_MAX_COUNT) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                "计划维度数量超出上限（%s）。", "AbstractPlanWorkbenchFormPlugin_0", "mpscmm-msplan-formplugin",
                                new Object[0]), BD_DIM_MAX_COUNT));
                    }
                    String entryFieldKey = BD_DIM_PREFIX + bdDimIndex++;
                    colToFieldMap.put(fieldKey, entryFieldKey);
                    fieldToColMap.put(entryFieldKey, column);

                    /*设置列名称*/
                    FieldEdit entryFieldControl = (FieldEdit)this.getView().getControl(entryFieldKey);
                    entryFieldControl.setCaption(new LocaleString(fieldName));
                    /* 修改字段名称 */
                    BasedataProp entryFieldProp = (BasedataProp)allFields.get(entryFieldKey);
                    entryFieldProp.getDisplayName().setLocaleValue(fieldName);
                    /* 设置基础资料维度的基础资料类型entityKey */
                    Object entityKeyObj = column.get("entityKey");
                    if (entityKeyObj != null) {
                        String entityKey = entityKeyObj.toString();
                        entryFieldProp.setBaseEntityId(entityKey);
                        EntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
                        entryFieldProp.setComplexType((IDataEntityType)entityType);
                        /* 设置展示字段 */
                        String displayProp = (String)column.get("dimDisplayProp");
                        if (StringUtils.isBlank(displayProp)) {
                            displayProp = "number";
                        }
                        EntryGrid entryGrid = (EntryGrid)this.getControl(KEY_ENTRY_ENTITY);
                        Map<String, Object> editorConfig = new HashMap<>(4);
                        editorConfig.put("type", "basedata");
                        editorConfig.put("dsp", displayProp);
                        entryGrid.setColumnProperty(entryFieldKey, "editor", editorConfig);
                    }
                }
            } else if ("keyindicator".equals(colType)) {
                colToFieldMap.put(fieldKey, "keyindicator");
                fieldToColMap.put("keyindicator", column);
            } else if ("period".equals(colType)) {
                if (periodIndex > PERIOD_MAX_COUNT) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "期间数量超出上限（%s）。", "AbstractPlanWorkbenchFormPlugin_1", "mpscmm-msplan-formplugin",
                            new Object[0]), PERIOD_MAX_COUNT));
                }
                String entryFieldKey = PERIOD_PREFIX + periodIndex++;
                colToFieldMap.put(fieldKey, entryFieldKey);
                fieldToColMap.put(entryFieldKey, column);
                /* periodComplete 为空时视为完整期间 */
                /* 非完整期间名称后追加 "*" */
                Boolean periodComplete = (Boolean) column.get("periodComplete");
                boolean isComplete = (periodComplete == null) || periodComplete;
                String displayFieldName = fieldName;
                if (!isComplete) {
                    displayFieldName = fieldName + "*";
                }
                /*设置列名称*/
                FieldEdit entryFieldControl = (FieldEdit)this.getView().getControl(entryFieldKey);
                entryFieldControl.setCaption(new LocaleString(displayFieldName));
                /* 修改字段名称 */
                DecimalProp entryFieldProp = (DecimalProp)allFields.get(entryFieldKey);
                entryFieldProp.getDisplayName().setLocaleValue(displayFieldName);
            }
        }

        // 记录期间数量、基础资料维度数量
        this.getPageCache().put(CACHE_PERIOD_CNT, String.valueOf(periodIndex - 1));
        this.getPageCache().put(CACHE_BD_DIM_CNT, String.valueOf(bdDimIndex - 1));

        // 显示对应列
        List<String> showFields = new ArrayList<>(160);
        for (int i = 1; i < bdDimIndex; i++) {
            showFields.add(BD_DIM_PREFIX + i);
        }
        for (int i = 1; i < periodIndex; i++) {
            showFields.add(PERIOD_PREFIX + i);
        }
        this.getView().setVisible(Boolean.TRUE, showFields.toArray(new String[0]));

        // 隐藏非对应列
        List<String> hideFields = new ArrayList<>(160);
        for (int i = bdDimIndex; i <= BD_DIM_MAX_COUNT; i++) {
            hideFields.add(BD_DIM_PREFIX + i);
        }
        for (int i = periodIndex; i <= PERIOD_MAX_COUNT; i++) {
            hideFields.add(PERIOD_PREFIX + i);
        }
        this.getView().setVisible(Boolean.FALSE, hideFields.toArray(new String[0]));
    }

    /**
     * 设置期间列tips（显示期间包含的起始日期和结束日期）
     *
     * @param fieldToColMap 分录字段标识→列信息Map
     */
    private void setPeriodColumnTips(Map<String, Map<String, Object>> fieldToColMap) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(KEY_ENTRY_ENTITY);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        for (Entry<String, Map<String, Object>> entry : fieldToColMap.entrySet()) {
            String entryFieldKey = entry.getKey();
            Map<String, Object> column = entry.getValue();
            String colType = (String)column.get("colType");
            if (!"period".equals(colType)) {
                continue;
            }

            Boolean periodComplete = (Boolean) column.get("periodComplete");

            // 获取期间类型和显示方式
            String periodType = (String) column.get("periodType");
            String showType = (String) column.get("showType");
            boolean isComplete = (periodComplete == null) || periodComplete;
            boolean isWeek = PlanPeriodEnum.WEEK.getValue().equals(periodType)
                          || PlanPeriodEnum.PLAN_WEEK.getValue().equals(periodType);
            boolean isTotal = PlanPeriodShowTypeEnum.BY_TOTAL.getValue().equals(showType);

            // 完整的非周期间且非按一期总量：清除tips
            if (isComplete && !isWeek && !isTotal) {
                entryGrid.setColumnProperty(entryFieldKey, "tips", null);
                continue;
            }

            // 周期间、非完整期间或按一期总量：显示起始日期~结束日期
            Date periodStart = (Date)column.get("periodStart");
            Date periodEnd = (Date)column.get("periodEnd");

            Map<String, Object> tipsMap = new HashMap<>(4);
            tipsMap.put("content", sdf.format(periodStart) + " ~ " + sdf.format(periodEnd));
            tipsMap.put("type", "text");
            tipsMap.put("title", new HashMap<>(0));
            entryGrid.setColumnProperty(entryFieldKey, "tips", tipsMap);
        }
    }

    /**
     * 查询明细数据
     *
     * @return 明细数据
     */
    private Map<String, Object> queryDetailData() {
        DynamicObject schemeFilter = (DynamicObject) this.getModel().getValue(KEY_SCHEME_FILTER);
        DynamicObject outlookFilter = (DynamicObject) this.getModel().getValue(KEY_OUTLOOK_FILTER);
        Date dateFilter = (Date) this.getModel().getValue(KEY_DATE_FILTER);

        if (schemeFilter == null || outlookFilter == null || dateFilter == null) {
            return new HashMap<>(0);
        }

        String schemeNumber = schemeFilter.getString("number");
        long outlookId = outlookFilter.getLong("id");

        WorkbenchDetailService service = new WorkBenchDetailServiceImpl();

        long queryStart = System.currentTimeMillis();
        Map<String, Object> result = service.getDetailsByPlanPeriod(
                schemeNumber, outlookId, dateFilter, this::buildQueryFilter);
        logger.info("[PlanWorkbench] 后台查询接口调用完成, 耗时=" + (System.currentTimeMillis() - queryStart)
                + "ms, schemeNumber=" + schemeNumber);
        return result;
    }

    /* ==================== 分录打包数据 ==================== */

    /**
     * 分录打包数据事件：控制期间列单元格是否显示超链接
     *
     * @param evt 打包数据事件
     */
    private void packageData(PackageDataEvent evt) {
        // 优先使用渲染辅助缓存（refreshEntryView 期间），避免重复读取 PageCache
        Set<Long> editableIndicator = renderEditableIndicator != null ? renderEditableIndicator : getEditableIndicatorFromCache();
        Map<Long, int[]> periodRangeMap = renderPeriodRangeMap != null ? renderPeriodRangeMap : getEditablePeriodRangeFromCache();
        FieldEdit fieldEdit = (FieldEdit)evt.getSource();
        String fieldKey = fieldEdit.getFieldKey();
        DynamicObject rowData = evt.getRowData();
        // 获取指标ID
        DynamicObject indicator = rowData.getDynamicObject("keyindicator");
        long indicatorId = indicator == null ? 0 : indicator.getLong("id");

        if (!fieldKey.startsWith(PERIOD_PREFIX)) {
            evt.getNoLinkKey().add(fieldKey);
        } else if (editableIndicator == null || !editableIndicator.contains(indicatorId)) {
            // 指标不可编辑，所有期间列均无超链接
            evt.getNoLinkKey().add(fieldKey);
        } else {
            // 按一期总量显示的期间字段无超链接，不打开计划订单表单
            Set<String> totalFields = renderTotalPeriodFields != null ? renderTotalPeriodFields : loadTotalPeriodFieldsFromCache();
            if (totalFields.contains(fieldKey)) {
                evt.getNoLinkKey().add(fieldKey);
                return;
            }
            // 提取期间索引
            int periodIndex = Integer.parseInt(fieldKey.substring(PERIOD_PREFIX.length()));
            if (!isPeriodEditable(indicatorId, periodIndex, periodRangeMap)) {
                // 不在可编辑范围内，去除超链接
                evt.getNoLinkKey().add(fieldKey);
            } else {
                // 数量不大于0的期间无超链接，有量期间保留超链接用于编辑计划订单
                BigDecimal periodQty = rowData.getBigDecimal(fieldKey);
                if (periodQty != null && BigDecimal.ZERO.compareTo(periodQty) >= 0) {
                    evt.getNoLinkKey().add(fieldKey);
                }
            }
        }
    }

    /**
     * 根据可编辑指标，按 cgnumber 加载对应数据源配置，
     * 通过数据源取数收集计划订单ID
     *
     * @param editableIndicator 可编辑的指标ID集合
     * @return 计划订单ID集合
     */
    private Set<Long> getPlanOrderIdsByEditableIndicator(Set<Long> editableIndicator) {
        Set<Long> planOrderIds = new HashSet<>(16);
        if (editableIndicator == null || editableIndicator.isEmpty()) {
            return planOrderIds;
        }

        // 获取计划方案下的关键数字分录
        DynamicObject schemeFilter = (DynamicObject) this.getModel().getValue(KEY_SCHEME_FILTER);
        if (schemeFilter == null) {
            return planOrderIds;
        }
        DynamicObjectCollection keyIndEntry = schemeFilter.getDynamicObjectCollection("entryentitydkdt");
        if (keyIndEntry == null || keyIndEntry.isEmpty()) {
            return planOrderIds;
        }

        // 遍历可编辑指标，按指标构建数据源过滤条件
        Map<Long, Keyindicator> keyindicatorMap = transEditableIndicator(editableIndicator);
        for (DynamicObject row : keyIndEntry) {
            DynamicObject keyIndicator = row.getDynamicObject("keyindicator");
            if (keyIndicator == null) {
                continue;
            }
            long indicatorId = keyIndicator.getLong("id");
            if (keyindicatorMap.get(indicatorId) == null)
                continue;

            // 获取计划工作台数据源过滤条件
            Keyindicator keyindicator = keyindicatorMap.get(indicatorId);
            QFilter queryFilter = buildQueryFilter(keyindicator);

            // 根据cgnumber=指标id，取出所有对应数据源，调用取数DataSetAPI获取数据
            QFilter filter = new QFilter( "cgnumber","=", indicatorId);
            Map<Object, DynamicObject>dataConfigs = BusinessDataServiceHelper.loadFromCache(
                    "mrp_resource_dataconfig", "id", filter.toArray());
            if (dataConfigs == null || dataConfigs.isEmpty()) {
                continue;
            }
            long dsFetchStart = System.currentTimeMillis();
            int dsCount = 0;
            for (DynamicObject config : dataConfigs.values()) {

                long modelId = config.getLong("id");
                dsCount++;
                // 调用后台取数获取对应数据
                try (DataSet dataSet= DataSourceFetchDataUtil.getDataSetByModel(modelId, null, queryFilter)){
                    RowMeta rowMeta = dataSet.getRowMeta();
                    int billIdIndex = rowMeta.getFieldIndex("billid", false);
                    if (billIdIndex == -1) continue;
                    // 处理数据
                    for (Row dataRow : dataSet) {
                        Long billId = dataRow.getLong("billid");
                        if (billId != null && billId > 0) {
                            planOrderIds.add(billId);
                        }
                    }
                }
            }
            logger.info("[PlanWorkbench] 后台数据源取数完成, 耗时=" + (System.currentTimeMillis() - dsFetchStart)
                    + "ms, 数据源数量=" + dsCount
                    + ", 查到计划订单数=" + planOrderIds.size());
        }

        return planOrderIds;
    }

    /**
     * 可编辑指标ID集合转可编辑指标集合
     *
     * @param editableIndicator 可编辑指标id集合
     * @return 可编辑指标集合Map id=》Keyindicator
     */
    private Map<Long, Keyindicator> transEditableIndicator(Set<Long> editableIndicator) {
        Map<Long, Keyindicator> editableIndicatorMap = new HashMap<>(editableIndicator.size());
        // 加载可编辑指标数据
        Map<Object, DynamicObject> indicatorMap = BusinessDataServiceHelper.loadFromCache(
                editableIndicator.toArray(), "msplan_keyindicator");
        for (DynamicObject obj : indicatorMap.values()) {
            Keyindicator keyindicator = new Keyindicator();
            keyindicator.setId(obj.getLong("id"));
            keyindicator.setNumber(obj.getString("number"));
            keyindicator.setName(obj.getString("name"));
            keyindicator.setType(obj.getString("type"));
            keyindicator.setEditable(obj.getBoolean("editable"));
            editableIndicatorMap.put(keyindicator.getId(), keyindicator);
        }
        return editableIndicatorMap;
    }

    /**
     * 根据用户ID查询用户名称
     *
     * @param userId 用户ID
     * @return 用户名称，查询不到时返回空字符串
     */
    private String getCurrentUserName(long userId) {
        QFilter userFilter = new QFilter("id", "=", userId);
        String userSelectFields = "name";
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
                "bos_user", userSelectFields, userFilter.toArray());
        if (userMap != null && !userMap.isEmpty()) {
            DynamicObject user = userMap.values().iterator().next();
            return user.getString("name");
        }
        return "";
    }

    /* ==================== 数据锁定 ==================== */

    /**
     * 尝试批量锁定计划订单
     *
     * <p>逻辑：
     * <ol>
     *   <li>批量加锁，加锁失败的订单查询锁持有者</li>
     *   <li>如果被其他用户加锁，回退本次已加锁数据，提示稍后再试，返回</li>
     *   <li>如果被当前用户加锁，回退本次已加锁数据，缓存这些订单ID，提示是否强制踢出，返回</li>
     *   <li>全部加锁成功，缓存已加锁的计划订单ID，返回</li>
     * </ol>
     *
     * @param planOrderIds 计划订单ID集合
     * @return true-加锁成功，false-加锁失败或需确认强制踢出
     */
    private boolean tryLockPlanOrders(Set<Long> planOrderIds) {
        if (planOrderIds == null || planOrderIds.isEmpty()) {
            return true;
        }

        Set<Long> lockedIds = new HashSet<>(16);           // 已成功加锁的ID（临时，可能需要回退）
        Set<Long> currUserLockedIds = new HashSet<>(16);   // 当前用户已加锁的ID
        Set<Long> otherUserIds = new HashSet<>(16);        // 其他用户加锁的用户ID

        // 批量加锁并判断锁持有者
        long currentUserId = RequestContext.get().getCurrUserId();
        try (DataMutex dataMutex = DataMutex.create()) {
            // 构建数据锁请求参数
            List<Map<String, Object>> mutexRequireList = buildDataMutexParams(planOrderIds, true);

            // 批量加锁并处理结果
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);

            for (Entry<String, Boolean> entry : mutexResult.entrySet()) {
                String planOrderIdStr = entry.getKey();
                Boolean isLocked = entry.getValue();

                if (isLocked) {
                    // 加锁成功
                    lockedIds.add(Long.parseLong(planOrderIdStr));
                } else {
                    // 加锁失败，查询锁定用户
                    Map<String, String> lockInfo = dataMutex.getLockInfo(planOrderIdStr, DATA_MUTEX_GROUP_ID, "mrp_planorder");
                    if (lockInfo != null) {
                        long lockUserId = Long.parseLong(lockInfo.get("userid"));

                        // 分类：当前用户锁 vs 其他用户锁
                        if (lockUserId == currentUserId) {
                            currUserLockedIds.add(Long.parseLong(planOrderIdStr));
                        } else {
                            otherUserIds.add(lockUserId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("计划工作台加锁失败", "AbstractPlanWorkbenchFormPlugin_31", "mpscmm-msplan-formplugin", new Object[0]);
            logger.error(msg, e);
            throw new KDBizException(msg);
        }

        // 场景1：其他用户加锁 - 回退提示
        if (!otherUserIds.isEmpty()) {
            // 回退本次已加锁数据
            releasePlanOrdersLock(lockedIds);

            QFilter userFilter = new QFilter("id", "in", new ArrayList<>(otherUserIds));
            String userSelectFields = "number, name";
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_user", userSelectFields, userFilter.toArray());

            StringBuilder userInfo = new StringBuilder();
            for (Entry<Object, DynamicObject> entry : userMap.entrySet()) {
                DynamicObject user = entry.getValue();
                userInfo.append(user.getString("name"))
                    .append("(").append(user.getString("number")).append(");");
            }
            this.getView().showMessage(String.format(
                    ResManager.loadKDString("数据锁定失败，以下用户正在使用计划订单，请稍后再试：%s", "AbstractPlanWorkbenchFormPlugin_5", "mpscmm-msplan-formplugin", new Object[0]),
                    userInfo));
            return false;
        }

        // 场景2：当前用户锁 - 强制踢出确认
        else if (!currUserLockedIds.isEmpty()) {
            // 回退本次已加锁数据
            releasePlanOrdersLock(lockedIds);

            this.getPageCache().put(CACHE_FORCE_KICK_PLAN_ORDER_IDS,
                    SerializationUtils.serializeToBase64(currUserLockedIds));

            // 查询当前用户名称
            String userName = getCurrentUserName(currentUserId);

            this.getView().showConfirm(
                    String.format(ResManager.loadKDString(
                            "%s 正在使用计划订单，是否强制踢出另一个登录用户。", "AbstractPlanWorkbenchFormPlugin_6", "mpscmm-msplan-formplugin", new Object[0]), userName),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CALL_BACK_CONFIRM_FORCE_KICK, this));
            return false;
        }

        // 场景3：全部加锁成功 - 缓存已加锁的计划订单ID
        else {
            if (!lockedIds.isEmpty()) {
                // 缓存已加锁的计划订单ID，供后续释放使用
                this.getPageCache().put(CACHE_LOCKED_PLAN_ORDER_IDS,
                        SerializationUtils.serializeToBase64(lockedIds));
            }
            return true;
        }
    }

    /**
     * 释放计划订单DataMutex锁
     *
     * @param planOrderIds 需要释放锁的计划订单ID集合
     */
    private void releasePlanOrdersLock(Set<Long> planOrderIds) {
        if (planOrderIds == null || planOrderIds.isEmpty()) {
            return;
        }

        try (DataMutex dataMutex = DataMutex.create()) {
            // 构建数据锁请求参数
            List<Map<String, Object>> mutexRequireList = buildDataMutexParams(planOrderIds, false);

            dataMutex.batchRelease(mutexRequireList);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("计划工作台解锁失败", "AbstractPlanWorkbenchFormPlugin_32", "mpscmm-msplan-formplugin", new Object[0]);
            logger.error(msg, e);
            throw new KDBizException(msg);
        }
    }

    /**
     * 构建DataMutex锁参数列表
     *
     * @param planOrderIds 计划订单ID集合
     * @param isRequire 是否为加锁操作，true=加锁，false=解锁
     * @return DataMutex锁参数列表
     */
    private List<Map<String, Object>> buildDataMutexParams(Set<Long> planOrderIds, boolean isRequire) {
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(planOrderIds.size());
        for (Long planOrderId : planOrderIds) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put("dataObjId", planOrderId == null ? "0" : planOrderId.toString());
            requireParam.put("groupId", DATA_MUTEX_GROUP_ID);
            requireParam.put("entityKey", "mrp_planorder");
            requireParam.put("operationKey", DATA_MUTEX_OPERATION);

            // 加锁操作需要设置强制加锁和来源标识
            if (isRequire) {
                requireParam.put("isStrict", true);
                requireParam.put("callSource", DATA_MUTEX_CALL_SOURCE);
            }
            mutexRequireList.add(requireParam);
        }
        return mutexRequireList;
    }

    /**
     * 释放页面锁定的计划订单数据
     */
    private void releaseLockedPlanOrders() {
        String cacheLockedIds = this.getPageCache().get(CACHE_LOCKED_PLAN_ORDER_IDS);
        if (StringUtils.isBlank(cacheLockedIds)) {
            return;
        }

        Set<Long> lockedIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheLockedIds);
        if (lockedIds == null || lockedIds.isEmpty()) {
            return;
        }

        releasePlanOrdersLock(lockedIds);
        this.getPageCache().remove(CACHE_LOCKED_PLAN_ORDER_IDS);
    }

    /* ==================== 数据修改监听（新建计划订单） ==================== */

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        int rowIndex = changeSet[0].getRowIndex();

        // 从缓存获取列信息，判断是否为期间列
        Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
        Map<String, Object> colInfo = fieldToColMap != null ? fieldToColMap.get(propName) : null;
        if (colInfo == null || !"period".equals(colInfo.get("colType"))) {
            return;
        }

        BigDecimal oldQty = toBigDecimal(changeSet[0].getOldValue());
        BigDecimal newQty = toBigDecimal(changeSet[0].getNewValue());

        // 数量小于0时恢复原值
        if (newQty.compareTo(BigDecimal.ZERO) < 0) {
            this.getModel().initValue(propName, oldQty, rowIndex);
            this.getView().updateView(propName, rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("新建计划订单数量不能为负数，已恢复原值。", "AbstractPlanWorkbenchFormPlugin_33", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }

        handlePeriodFieldChanged(propName, rowIndex, oldQty, newQty);
    }

    /**
     * 处理期间字段数量变更（由 propertyChanged 触发）
     *
     * <p>将当前期间列数量缓存为新建计划订单信息，
     * 并按差值（newQty - oldQty）刷新同行日期范围覆盖该订单的其他期间列。
     *
     * @param propName 变更的期间列字段标识（如 period3）
     * @param rowIndex 分录行索引
     * @param oldQty   变更前的数量
     * @param newQty   变更后的数量
     */
    private void handlePeriodFieldChanged(String propName, int rowIndex, BigDecimal oldQty, BigDecimal newQty) {
        // 缓存新建计划订单信息
        cacheNewPlanOrderQty(propName, rowIndex);

        BigDecimal diff = newQty.subtract(oldQty);
        if (diff.compareTo(BigDecimal.ZERO) != 0) {
            Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
            Map<String, Object> colInfo = fieldToColMap != null ? fieldToColMap.get(propName) : null;
            if (colInfo != null) {
                Date orderDate = (Date) colInfo.get("periodStart");
                if (orderDate != null) {
                    // 批量刷新时包裹在 beginInit/endInit 中，避免触发级联事件
                    this.getModel().beginInit();
                    try {
                        // 刷新同行其他期间列的计划订单数量（跳过当前字段）
                        refreshRelatedPeriodQty(propName, rowIndex, orderDate, diff);
                    } finally {
                        this.getModel().endInit();
                        refreshEntryView();
                    }
                }
            }
        }

        // 加入受影响指标维度键
        addToAffectedDimKeys(rowIndex);
    }

    /**
     * 将 Object 转换为 BigDecimal
     *
     * @param value 原始值
     * @return BigDecimal，非 BigDecimal 时返回 ZERO
     */
    private BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 缓存新建计划订单信息
     *
     * <p>缓存结构：cacheKey → { _qty, _dimKey, _indicatorNumber, _date }
     * <br>cacheKey 格式：行号 + 分隔符 0x01 + 期间列字段标识
     *
     * @param propName 期间列字段标识
     * @param rowIndex 分录行索引
     */
    private void cacheNewPlanOrderQty(String propName, int rowIndex) {
        Map<String, Map<String, Object>> newOrderMap = getNewPlanOrderDetailsFromCache();

        BigDecimal qty = (BigDecimal) this.getModel().getValue(propName, rowIndex);
        if (qty == null) {
            qty = BigDecimal.ZERO;
        }

        // cacheKey：行号 + 分隔符 0x01 + 期间列字段标识
        String cacheKey = rowIndex + "\u0001" + propName;

        Map<String, Object> detail = new HashMap<>(8);
        detail.put(KEY_QTY, qty);
        detail.put(KEY_DIM_KEY, getDimKeyForRow(rowIndex));
        DynamicObject indicatorObj = (DynamicObject) this.getModel().getValue("keyindicator", rowIndex);
        detail.put(KEY_INDICATOR_NUMBER, indicatorObj != null ? indicatorObj.getString("number") : null);
        Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
        Map<String, Object> colInfo = fieldToColMap != null ? fieldToColMap.get(propName) : null;
        detail.put(KEY_DATE, DateUtil.truncateToDay(colInfo != null ? (Date) colInfo.get("periodStart") : null));
        newOrderMap.put(cacheKey, detail);

        this.getPageCache().put(CACHE_NEW_PLAN_ORDER_QTY, SerializationUtils.serializeToBase64(newOrderMap));
    }

    /**
     * 从缓存中获取新建计划订单明细Map
     *
     * @return 新建计划订单明细Map，结构：cacheKey → { _qty, _dimKey, _indicatorNumber, _date }
     */
    private Map<String, Map<String, Object>> getNewPlanOrderDetailsFromCache() {
        String s = this.getPageCache().get(CACHE_NEW_PLAN_ORDER_QTY);
        if (StringUtils.isBlank(s)) {
            return new HashMap<>(16);
        }
        return (Map<String, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(s);
    }

    /**
     * 从缓存中获取新建计划订单数量Map（cacheKey → qty）
     *
     * @return 新建计划订单数量Map，结构：cacheKey → qty
     */
    private Map<String, BigDecimal> getNewPlanOrderQtyFromCache() {
        Map<String, Map<String, Object>> detailsMap = getNewPlanOrderDetailsFromCache();
        Map<String, BigDecimal> result = new HashMap<>(detailsMap.size());
        for (Entry<String, Map<String, Object>> entry : detailsMap.entrySet()) {
            BigDecimal qty = (BigDecimal) entry.getValue().get(KEY_QTY);
            result.put(entry.getKey(), qty != null ? qty : BigDecimal.ZERO);
        }
        return result;
    }

    /**
     * 根据分录行索引生成维度组合键
     *
     * @param rowIndex 分录行索引
     * @return 维度组合键（各基础资料维度ID以分隔符 0x01 连接）
     */
    private String getDimKeyForRow(int rowIndex) {
        String bdDimCntStr = (String) this.getPageCache().get(CACHE_BD_DIM_CNT);
        int bdDimCnt = bdDimCntStr == null ? 0 : Integer.parseInt(bdDimCntStr);

        StringBuilder dimKey = new StringBuilder();
        for (int i = 1; i <= bdDimCnt; i++) {
            String entryField = BD_DIM_PREFIX + i;
            DynamicObject dimValue = (DynamicObject) this.getModel().getValue(entryField, rowIndex);
            Long dimValueId = dimValue == null ? 0L : dimValue.getLong("id");
            if (dimKey.length() > 0) {
                dimKey.append('\u0001');
            }
            dimKey.append(dimValueId);
        }
        return dimKey.toString();
    }

    /**
     * 将当前行的维度组合键加入受影响指标维度键缓存
     *
     * @param rowIndex 分录行索引
     */
    private void addToAffectedDimKeys(int rowIndex) {
        String dimKey = getDimKeyForRow(rowIndex);
        if (StringUtils.isBlank(dimKey)) {
            return;
        }
        Set<String> affectedDimKeys = getAffectedDimKeysFromCache();
        affectedDimKeys.add(dimKey);
        this.getPageCache().put(CACHE_AFFECTED_DIM_KEYS,
                SerializationUtils.serializeToBase64(affectedDimKeys));
    }

    /**
     * 从缓存中获取受影响指标维度键集合
     *
     * @return 受影响指标维度键集合
     */
    private Set<String> getAffectedDimKeysFromCache() {
        String cacheVal = this.getPageCache().get(CACHE_AFFECTED_DIM_KEYS);
        if (StringUtils.isBlank(cacheVal)) {
            return new HashSet<>(4);
        }
        return (Set<String>) SerializationUtils.deSerializeFromBase64(cacheVal);
    }

    /**
     * 从页面缓存获取计划期间列表
     *
     * @return 计划期间列表
     */
    private List<PlanPeriod> getPlanPeriodsFromCache() {
        String cacheVal = this.getPageCache().get(CACHE_PLAN_PERIODS);
        if (StringUtils.isBlank(cacheVal)) {
            return null;
        }
        return (List<PlanPeriod>) SerializationUtils.deSerializeFromBase64(cacheVal);
    }

    // ==================== 刷新公式重算（以页面缓存数据为准调用后台接口） ====================

    /**
     * 刷新公式：从缓存读取修改/新建明细，调用后台接口重算公式，返回影响行并刷新页面
     */
    private void handleRefreshFormula() {
        Set<String> affectedDimKeys = getAffectedDimKeysFromCache();
        if (affectedDimKeys.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有需要重算的数据。", "AbstractPlanWorkbenchFormPlugin_25", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }

        // 获取当前计划方案编码
        DynamicObject schemeFilter = (DynamicObject) this.getModel().getValue(KEY_SCHEME_FILTER);
        if (schemeFilter == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择计划方案。", "AbstractPlanWorkbenchFormPlugin_27", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        String planSchemeNumber = schemeFilter.getString("number");

        // 获取缓存的计划期间列表
        List<PlanPeriod> planPeriods = getPlanPeriodsFromCache();
        if (planPeriods == null || planPeriods.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("计划展示期缓存失效，请重新查询。", "AbstractPlanWorkbenchFormPlugin_28", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }

        // 构建 modifiedDetails：将缓存中的 Map<Long, Map<String, Object>> 转换为 Map<Long, UpdateDetail>
        Map<Long, Map<String, Object>> cachedUpdateMap = getUpdatePlanOrderQtyFromCache();
        Map<Long, UpdateDetail> modifiedDetails = new HashMap<>(cachedUpdateMap.size());
        if (cachedUpdateMap != null && !cachedUpdateMap.isEmpty()) {
            for (Entry<Long, Map<String, Object>> entry : cachedUpdateMap.entrySet()) {
                Long planOrderId = entry.getKey();
                Map<String, Object> updateInfo = entry.getValue();
                UpdateDetail detail = new UpdateDetail();
                detail.setDimKey((String) updateInfo.get(KEY_DIM_KEY));
                detail.setIndicatorNumber((String) updateInfo.get(KEY_INDICATOR_NUMBER));
                detail.setDate((Date) updateInfo.get("returnUpdateDate"));
                detail.setOriginalQty((BigDecimal) updateInfo.get("returnUpdateOriQty"));
                detail.setNewQty((BigDecimal) updateInfo.get("returnUpdateNewQty"));
                modifiedDetails.put(planOrderId, detail);
            }
        }

        // 构建 newPlanOrders
        Map<String, Map<String, Object>> cachedNewMap = getNewPlanOrderDetailsFromCache();
        List<NewPlanOrder> newPlanOrders = new ArrayList<>(cachedNewMap.size());
        if (cachedNewMap != null && !cachedNewMap.isEmpty()) {
            for (Entry<String, Map<String, Object>> entry : cachedNewMap.entrySet()) {
                Map<String, Object> newInfo = entry.getValue();
                NewPlanOrder order = new NewPlanOrder();
                order.setDimKey((String) newInfo.get(KEY_DIM_KEY));
                order.setIndicatorNumber((String) newInfo.get(KEY_INDICATOR_NUMBER));
                order.setDate((Date) newInfo.get(KEY_DATE));
                order.setQty((BigDecimal) newInfo.get(KEY_QTY));
                newPlanOrders.add(order);
            }
        }

        // 调用后台接口
        WorkbenchDetailService service = new WorkBenchDetailServiceImpl();
        long recalcStart = System.currentTimeMillis();
        logger.info("[PlanWorkbench] 开始调用重算公式接口, affectedDimKeys=" + affectedDimKeys.size()
                + ", modifiedCount=" + modifiedDetails.size()
                + ", newOrderCount=" + newPlanOrders.size());
        Map<String, Object> result = service.refreshFormulas(
                planSchemeNumber, planPeriods, modifiedDetails, newPlanOrders, affectedDimKeys,
                this::buildQueryFilter);
        logger.info("[PlanWorkbench] 重算公式接口调用完成, 耗时=" + (System.currentTimeMillis() - recalcStart) + "ms, success="
                + (result != null ? result.get("success") : null));
        if (result == null || !(boolean) result.get("success")) {
            String msg = result != null ? (String) result.get("message")
                    : ResManager.loadKDString("重算失败。", "AbstractPlanWorkbenchFormPlugin_26", "mpscmm-msplan-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }

        // 渲染影响行：仅更新返回的行
        List<Map<String, Object>> rowUpdates = (List<Map<String, Object>>) result.get("rowUpdates");
        if (rowUpdates == null || rowUpdates.isEmpty()) {
            return;
        }

        // 构建 期间列标识 → 分录字段 反向映射
        Map<String, Map<String, Object>> fieldToColMap = getFieldToColMapFromCache();
        Map<String, String> periodIdToField = new HashMap<>(fieldToColMap.size());
        for (Entry<String, Map<String, Object>> entry : fieldToColMap.entrySet()) {
            Map<String, Object> colInfo = entry.getValue();
            if ("period".equals(colInfo.get("colType"))) {
                periodIdToField.put(String.valueOf(colInfo.get("fieldKey")), entry.getKey());
            }
        }

        this.getModel().beginInit();
        try {
            // 缓存总行数
            int entryRowCount = this.getModel().getEntryRowCount(KEY_ENTRY_ENTITY);

            for (Map<String, Object> rowUpdate : rowUpdates) {
                String dimKey = (String) rowUpdate.get("dimKey");
                String indicatorNumber = (String) rowUpdate.get("indicatorNumber");
                Map<String, BigDecimal> colValues = (Map<String, BigDecimal>) rowUpdate.get("cols");

                // 根据 dimKey + indicatorNumber 定位分录行
                for (int rowIdx = 0; rowIdx < entryRowCount; rowIdx++) {
                    if (!dimKey.equals(getDimKeyForRow(rowIdx))) {
                        continue;
                    }
                    DynamicObject indicator = (DynamicObject) this.getModel().getValue("keyindicator", rowIdx);
                    String rowNumber = indicator != null ? indicator.getString("number") : null;
                    if (!indicatorNumber.equals(rowNumber)) {
                        continue;
                    }
                    // 更新列值（使用预构建的 periodIdToField 映射）
                    for (Entry<String, BigDecimal> colEntry : colValues.entrySet()) {
                        String periodId = colEntry.getKey();
                        String entryField = periodIdToField.get(periodId);
                        if (entryField != null) {
                            this.getModel().setValue(entryField, colEntry.getValue(), rowIdx);
                        }
                    }
                    break;
                }
            }
        } finally {
            this.getModel().endInit();
            refreshEntryView();
        }

        this.getView().showSuccessNotification(
                ResManager.loadKDString("重算完成。", "AbstractPlanWorkbenchFormPlugin_29", "mpscmm-msplan-formplugin", new Object[0]));
    }
}
