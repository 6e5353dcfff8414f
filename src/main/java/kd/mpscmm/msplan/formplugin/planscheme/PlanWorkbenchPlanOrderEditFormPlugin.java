/*
 * Backs a planning workbench dialog that lists the plan orders behind one indicator and lets the
 * user edit their quantities and run submit, unsubmit, audit or unaudit on them. On new data,
 * fillData reads the parent's custom parameters and pulls records from every data source model
 * configured for the indicator. It filters those records by dimension and period, keeps one
 * quantity and date per bill id, and loads the matching mrp_planorder rows into the entry grid.
 * Each qty edit is merged into a serialized map in the page cache, which returnData sends back
 * with the total quantity when OK is clicked. The four order operations need a selection first,
 * and after the page's own operation succeeds they are run again on the selected plan orders,
 * whose bill status cells are then refreshed.
 */
package kd.mpscmm.msplan.formplugin.planscheme;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.common.util.DateUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * <p>
 * 【规划工作台】计划订单维护页面插件
 */
public class PlanWorkbenchPlanOrderEditFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(PlanWorkbenchPlanOrderEditFormPlugin.class);
    // 页面传入参数
    protected static final String PARAM_KEY_INDICATOR = "paramKeyIndicator";
    /**
     * Base64-serialized map from dimension field name to id; fillData turns each entry into an
     * equality filter on the source data set.
     */
    protected static final String PARAM_BD_DIM = "paramBdDim";
    /**
     * Period bounds are plain strings in yyyy-MM-dd HH:mm:ss form; these key strings are also
     * reused as the named parameters in the period filter expression.
     */
    protected static final String PARAM_PERIOD_START = "paramPeriodStart";
    protected static final String PARAM_PERIOD_END = "paramPeriodEnd";
    /**
     * Base64-serialized map from bill id to a quantity the parent already changed; it overrides
     * the quantity read from the data source.
     */
    protected static final String PARAM_MODIFIED_QTY = "paramModifiedQty";
    /**
     * Base64-serialized QFilter that is passed to every data source fetch and logged when present.
     */
    protected static final String PARAM_CUS_FILTER = "paramCusFilter";
    // 页面关闭时返回参数
    protected static final String RETURN_SUM_QTY = "returnSumQty";
    /**
     * Key of the per-plan-order change map returned to the parent; each value map holds the three
     * keys below.
     */
    protected static final String RETURN_UPDATE_INFO = "returnUpdateInfo";
    /**
     * Quantity before the first edit of that order; it is written once and later edits never
     * overwrite it.
     */
    protected static final String RETURN_UPDATE_ORI_QTY = "returnUpdateOriQty";
    protected static final String RETURN_UPDATE_NEW_QTY = "returnUpdateNewQty";
    /**
     * Date of the row, truncated to the day.
     */
    protected static final String RETURN_UPDATE_DATE = "returnUpdateDate";
    // 其它变量
    private static final String KEY_BTN_OK = "btnok";
    /**
     * fillData registers the entry field keys on the TableValueSetter in the same order as the
     * values it passes to addRow, so the two lists must stay aligned.
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_PLAN_ORDER = "planorder";
    private static final String KEY_MATERIAL = "material";
    private static final String KEY_DATE = "date";
    private static final String KEY_QTY = "qty";
    private static final String KEY_UNIT = "unit";
    private static final String KEY_START_DATE = "startdate";
    private static final String KEY_END_DATE = "enddate";
    private static final String KEY_AVAILABLE_DATE = "availabledate";
    private static final String KEY_BILL_STATUS = "billstatus";
    /**
     * Page cache key for the serialized update map that cacheUpdateInfo writes and returnData
     * reads.
     */
    private static final String CACHE_UPDATE_INFO = "cacheUpdateInfo";

    // 计划订单操作常量
    private static final String OP_SUBMIT = "submit";
    private static final String OP_UNSUBMIT = "unsubmit";
    private static final String OP_AUDIT = "audit";
    private static final String OP_UNAUDIT = "unaudit";
    /**
     * Operation keys that both operation hooks handle; any other operation passes through them
     * untouched.
     */
    private static final Set<String> PLAN_ORDER_OPS = new HashSet<>(Arrays.asList(
            OP_SUBMIT, OP_UNSUBMIT, OP_AUDIT, OP_UNAUDIT));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Wiring the OK button here is what lets its click reach click(), which returns the data
        // to the parent.
        final Button btnOk = this.getControl(KEY_BTN_OK);
        btnOk.addClickListener(this);
    }

    // region 页面生命周期事件

    /**
     * 页面显示时获取自定义参数，并填充页面数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // fillData clears the entry first, so the grid only shows rows built from the current
        // parameters.
        this.fillData();
    }

    /**
     * 页面数据变更时记录变更信息，在页面关闭时返回父页面
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String propName = e.getProperty().getName();
        // Only the first entry of the change set is read; its row index and old value feed the
        // update cache.
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final Object oldValue = e.getChangeSet()[0].getOldValue();
        /**
         * 仅缓存需求数量变更信息
         */
        if (KEY_QTY.equals(propName)) {
            // Edits to other fields are not recorded and do not reach the returned update info.
            this.cacheUpdateInfo(rowIndex, oldValue);
        }
    }

    /**
     * 点击自定义按钮
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Button btn = (Button) evt.getSource();
        final String key = btn.getKey();

        if (KEY_BTN_OK.equals(key)) {
            this.returnData();
        }
    }

    // endregion

    // region 计划订单操作事件

    /**
     * 操作前校验：确保有选中的分录数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // 仅对计划订单操作进行校验
        if (!PLAN_ORDER_OPS.contains(operateKey)) {
            return;
        }

        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        int[] selectedRows = entryGrid.getSelectRows();
        // With no selected row the operation is cancelled, so no batch is attempted on an empty
        // selection.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择分录数据。",
                            "PlanWorkbenchPlanOrderEditFormPlugin_1",
                            "mpscmm-msplan-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 操作后处理：批量执行计划订单操作，并刷新单据状态
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // 仅对计划订单操作进行处理
        if (!PLAN_ORDER_OPS.contains(operateKey)) {
            return;
        }

        // The batch on plan orders runs only after the page's own operation has reported success.
        if (!args.getOperationResult().isSuccess()) {
            return;
        }

        // 获取选中的分录行
        EntryGrid entryGrid = this.getControl(KEY_ENTRY_ENTITY);
        int[] selectedRows = entryGrid.getSelectRows();
        // Selection is read again here; rows without a plan order are skipped below, and an empty
        // id list ends the handling.
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }

        // 收集选中的计划订单ID
        List<Object> planOrderIds = new ArrayList<>(selectedRows.length);
        for (int rowIndex : selectedRows) {
            DynamicObject planOrder = (DynamicObject) this.getModel()
                    .getValue(KEY_PLAN_ORDER, rowIndex);
            if (planOrder != null) {
                planOrderIds.add(planOrder.getPkValue());
            }
        }

        if (planOrderIds.isEmpty()) {
            return;
        }

        // 操作选项：忽略修改互斥并跳过校验
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_ignoremodify", String.valueOf(true));
        option.setVariableValue("ignoreValidation", String.valueOf(true));

        // 执行操作
        OperationResult result = OperationServiceHelper.executeOperate(
                operateKey, "mrp_planorder", planOrderIds.toArray(), option);

        // 刷新页面上的单据状态
        List<Object> successPkIds = result.getSuccessPkIds();
        if (successPkIds != null && !successPkIds.isEmpty()) {
            this.refreshBillStatus(selectedRows, successPkIds);
        }

        // 显示操作结果
        if (result.isSuccess()) {
            String opName = this.getOperationDisplayName(operateKey);
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("%s成功。",
                                    "PlanWorkbenchPlanOrderEditFormPlugin_2",
                                    "mpscmm-msplan-formplugin"),
                            opName));
        } else {
            this.showOperationError(result);
        }
    }

    // endregion

    private void returnData() {
        // 获取缓存的更新信息
        final String cacheUpdateInfo = this.getPageCache().get(CACHE_UPDATE_INFO);
        // With no cached edits an empty map is returned, so the parent always receives the update
        // key.
        Map<Long, Map<String, Object>> updateInfoMap = new HashMap<>(0);
        if (StringUtils.isNotBlank(cacheUpdateInfo)) {
            updateInfoMap = (Map<Long, Map<String, Object>>)
                    SerializationUtils.deSerializeFromBase64(cacheUpdateInfo);
        }
        // 获取需求数量合计
        BigDecimal sumQty = BigDecimal.ZERO;
        // The total covers every entry row, edited or not; for example rows of 10 and 5 plus one
        // row edited to 8 return 23.
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        for (DynamicObject row : entryEntity) {
            final BigDecimal qty = row.getBigDecimal(KEY_QTY);
            sumQty = sumQty.add(qty);
        }
        // 返回页面变更信息
        final Map<String, Object> returnData = new HashMap<>(4);
        returnData.put(RETURN_SUM_QTY, sumQty);
        returnData.put(RETURN_UPDATE_INFO, updateInfoMap);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Merges one qty edit into the cached map keyed by plan order id. The first edit of an order
     * stores the old value, the new value and the day; later edits replace only the new value.
     * Editing 10 to 12 and then to 15 therefore yields ori 10 and new 15.
     */
    private void cacheUpdateInfo(final int rowIndex, final Object oldValue) {
        // 变更行信息
        final DynamicObject planOrder = (DynamicObject) this.getModel().getValue(KEY_PLAN_ORDER, rowIndex);
        final Long planOrderId = planOrder.getLong("id");
        final BigDecimal qty = (BigDecimal) this.getModel().getValue(KEY_QTY, rowIndex);
        // Truncating to the day makes the returned date a day value rather than the exact
        // timestamp of the source record.
        final Date date = DateUtil.truncateToDay((Date) this.getModel().getValue(KEY_DATE, rowIndex));
        // 缓存的更新信息
        final String cacheUpdateInfo = this.getPageCache().get(CACHE_UPDATE_INFO);
        Map<Long, Map<String, Object>> updateInfoMap;
        if (StringUtils.isBlank(cacheUpdateInfo)) {
            updateInfoMap = new HashMap<>(16);
        } else {
            updateInfoMap = (Map<Long, Map<String, Object>>)
                    SerializationUtils.deSerializeFromBase64(cacheUpdateInfo);
        }
        if (!updateInfoMap.containsKey(planOrderId)) {
            Map<String, Object> updateInfo = new HashMap<>(8);
            updateInfo.put(RETURN_UPDATE_ORI_QTY, oldValue);
            updateInfo.put(RETURN_UPDATE_NEW_QTY, qty);
            updateInfo.put(RETURN_UPDATE_DATE, date);
            updateInfoMap.put(planOrderId, updateInfo);
        } else {
            Map<String, Object> updateInfo = updateInfoMap.get(planOrderId);
            updateInfo.put(RETURN_UPDATE_NEW_QTY, qty);
        }
        // The whole map is serialized back after each edit, so the cache always holds the latest
        // state for returnData.
        this.getPageCache().put(CACHE_UPDATE_INFO,
                SerializationUtils.serializeToBase64(updateInfoMap));
    }

    /**
     * 获取自定义参数，查询数据填充页面
     */
    private void fillData() {
        // 清除页面数据
        this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
        // 获取自定义参数
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String indicatorIdStr = (String) parameter.getCustomParam(PARAM_KEY_INDICATOR);
        // A blank indicator becomes 0, which stops loading at the guard below.
        long indicatorId = StringUtils.isBlank(indicatorIdStr) ? 0L : Long.parseLong(indicatorIdStr);
        String bdDimStr = (String) parameter.getCustomParam(PARAM_BD_DIM);
        Map<String, Long> bdDimMap = new HashMap<>(0);
        if (StringUtils.isNotBlank(bdDimStr)) {
            bdDimMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(bdDimStr);
        }
        // Period strings must match this pattern; any parse failure becomes a business exception
        // that names both inputs.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String periodStartStr = (String) parameter.getCustomParam(PARAM_PERIOD_START);
        String periodEndStr = (String) parameter.getCustomParam(PARAM_PERIOD_END);
        Date periodStart;
        Date periodEnd;
        try {
            periodStart = StringUtils.isBlank(periodStartStr) ? null : sdf.parse(periodStartStr);
            periodEnd = StringUtils.isBlank(periodEndStr) ? null : sdf.parse(periodEndStr);
        } catch (ParseException exception) {
            String errMsg = String.format(
                    ResManager.loadKDString(
                            "期间范围转换异常，开始日期：%1$s，结束日期：%2$s。",
                            "PlanWorkbenchPlanOrderEditFormPlugin_0",
                            "mpscmm-msplan-formplugin"),
                    periodStartStr, periodEndStr);
            throw new KDBizException(errMsg);
        }
        String modifiedQtyStr = (String) parameter.getCustomParam(PARAM_MODIFIED_QTY);
        Map<Long, BigDecimal> modifiedQtyMap = new HashMap<>(0);
        if (StringUtils.isNotBlank(modifiedQtyStr)) {
            modifiedQtyMap = (Map<Long, BigDecimal>)
                    SerializationUtils.deSerializeFromBase64(modifiedQtyStr);
        }
        QFilter cusFilter = null;
        String cusFilterStr = (String) parameter.getCustomParam(PARAM_CUS_FILTER);
        if (StringUtils.isNotBlank(cusFilterStr)) {
            cusFilter = (QFilter) SerializationUtils.deSerializeFromBase64(cusFilterStr);
            logger.info("[PlanWorkbench] 自定义过滤条件=" + cusFilter.toString());
        }

        // A missing indicator, an empty dimension map or either missing period bound leaves the
        // freshly cleared entry empty.
        if (indicatorId == 0
                || bdDimMap == null || bdDimMap.isEmpty()
                || periodStart == null || periodEnd == null) {
            return;
        }
        // 获取数据源模型ID
        List<Long> dataSourceModelIds = this.getDataSourceModelIds(indicatorId);
        // An indicator with no configured data source also leaves the entry empty.
        if (dataSourceModelIds.isEmpty()) {
            return;
        }
        // 构建过滤条件
        List<String[]> dimFilters = new ArrayList<>(bdDimMap.size());
        // For a dimension map {org=100} this yields dimFilters [[org, orgparam]] and parameters
        // orgparam=100 plus both period bounds, added just below.
        Map<String, Object> baseParamMap = new HashMap<>(bdDimMap.size() + 4);
        for (Map.Entry<String, Long> entry : bdDimMap.entrySet()) {
            String dim = entry.getKey();
            String param = dim + "param";
            dimFilters.add(new String[]{dim, param});
            baseParamMap.put(param, entry.getValue());
        }
        // Produces "datetime >= paramPeriodStart and datetime <= paramPeriodEnd", so both bounds
        // are inclusive.
        String periodFilter = String.format(
                "%1$s >= %2$s and %3$s <= %4$s",
                "datetime", PARAM_PERIOD_START,
                "datetime", PARAM_PERIOD_END);
        baseParamMap.put(PARAM_PERIOD_START, periodStart);
        baseParamMap.put(PARAM_PERIOD_END, periodEnd);
        // 查询取数结果填充分录
        Map<Long, BigDecimal> planOrderQtyMap = new HashMap<>(16);
        Map<Long, Date> planOrderDateMap = new HashMap<>(16);
        for (Long modelId : dataSourceModelIds) {
            // Each model is fetched with only the custom filter; the dimension and period
            // conditions are applied afterwards through DataSet.filter.
            DataSet dataSet = DataSourceFetchDataUtil.getDataSetByModel(modelId, null, cusFilter);
            RowMeta rowMeta = dataSet.getRowMeta();
            int billIdIndex = rowMeta.getFieldIndex("billid", false);
            int qtyIndex = rowMeta.getFieldIndex("qty", false);
            int dateTimeIndex = rowMeta.getFieldIndex("datetime", false);
            // 记录ID、供需数量、日期必须存在
            if (billIdIndex == -1 || qtyIndex == -1 || dateTimeIndex == -1) {
                dataSet.close();
                continue;
            }
            // 过滤条件（管理维度+期间范围）
            StringBuilder filterBuilder = new StringBuilder();
            // Each model works on its own copy of the parameters, so removing an unused dimension
            // parameter does not affect later models.
            Map<String, Object> paramMap = new HashMap<>(baseParamMap);
            for (String[] dimFilter : dimFilters) {
                // 若管理维度在记录集字段中不存在，直接跳过
                if (rowMeta.getFieldIndex(dimFilter[0], false) == -1) {
                    // If the model has no org field, orgparam is dropped and the filter becomes
                    // just the period condition.
                    paramMap.remove(dimFilter[1]);
                    continue;
                }
                if (filterBuilder.length() > 0) {
                    filterBuilder.append(" and ");
                }
                filterBuilder.append(String.format("%1$s = %2$s", dimFilter[0], dimFilter[1]));
            }
            if (filterBuilder.length() > 0) {
                filterBuilder.append(" and ");
            }
            filterBuilder.append(periodFilter);
            String filterStr = filterBuilder.toString();
            logger.info("[PlanWorkbench] 数据源过滤条件=" + filterStr + ", 参数=" + paramMap.toString());
            // 过滤指定管理维度和期间范围的记录
            DataSet srcDataSet = dataSet;
            dataSet = dataSet.filter(filterStr, paramMap);
            for (Row row : dataSet) {
                Long billId = row.getLong("billid");
                // Null bill ids fall back to 0 and null quantities to zero.
                billId = (billId == null) ? 0L : billId;
                BigDecimal qty = row.getBigDecimal("qty");
                qty = (qty == null) ? BigDecimal.ZERO : qty;
                // 取用已修改的需求数量
                if (modifiedQtyMap.get(billId) != null) {
                    qty = modifiedQtyMap.get(billId);
                }
                Date date = row.getDate("datetime");
                // The first record seen for a bill id wins across all models; later records with
                // the same id, including ones from other models, are ignored rather than summed.
                if (!planOrderQtyMap.containsKey(billId)) {
                    planOrderQtyMap.put(billId, qty);
                    planOrderDateMap.put(billId, date);
                }
            }
            dataSet.close();
            srcDataSet.close();
        }
        // 查询计划订单信息
        QFilter filter = new QFilter("id", "in", planOrderQtyMap.keySet());
        String selectPlanOrderFields = "id, material, unit, billstatus, startdate, enddate, availabledate";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_planorder", selectPlanOrderFields, filter.toArray(), null);
        try {
            // 填充记录集到页面
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are built in one batch between beginInit and endInit, and updateView then sends
            // the rebuilt entry to the client.
            model.beginInit();
            TableValueSetter setter = new TableValueSetter();
            setter.addField(KEY_PLAN_ORDER);
            setter.addField(KEY_MATERIAL);
            setter.addField(KEY_DATE);
            setter.addField(KEY_QTY);
            setter.addField(KEY_UNIT);
            setter.addField(KEY_START_DATE);
            setter.addField(KEY_END_DATE);
            setter.addField(KEY_AVAILABLE_DATE);
            setter.addField(KEY_BILL_STATUS);
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                Long material = row.getLong("material");
                Long unit = row.getLong("unit");
                String billStatus = row.getString("billstatus");
                Date startDate = row.getDate("startdate");
                Date endDate = row.getDate("enddate");
                Date availableDate = row.getDate("availabledate");
                // Qty and date come from the data source maps, not from the plan order record.
                BigDecimal qty = planOrderQtyMap.get(id);
                Date date = planOrderDateMap.get(id);
                // The value order must match the addField order above: plan order, material, date,
                // qty, unit, start, end, available date, status.
                setter.addRow(id, material, date, qty, unit, startDate, endDate, availableDate, billStatus);
            }
            model.batchCreateNewEntryRow(KEY_ENTRY_ENTITY, setter);
            model.endInit();
            this.getView().updateView(KEY_ENTRY_ENTITY);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 获取指标关联的数据源
     *
     * @param indcatorCGNumber 指标编码
     */
    private List<Long> getDataSourceModelIds(long indcatorCGNumber) {
        List<Long> modelIds = new ArrayList<>(10);
        QFilter filter = new QFilter("cgnumber", "=", indcatorCGNumber);
        Map<Object, DynamicObject> dataSourceMap = BusinessDataServiceHelper.loadFromCache(
                "mrp_resource_dataconfig",
                "id", filter.toArray());
        if (dataSourceMap == null || dataSourceMap.isEmpty()) {
            return modelIds;
        }
        for (DynamicObject source : dataSourceMap.values()) {
            modelIds.add(source.getLong("id"));
        }
        return modelIds;
    }

    /**
     * 刷新页面上选中行的单据状态
     *
     * @param selectedRows  选中的行索引
     * @param planOrderIds  成功操作的计划订单ID
     */
    private void refreshBillStatus(int[] selectedRows, List<Object> planOrderIds) {
        // 查询计划订单当前状态
        QFilter filter = new QFilter("id", "in", planOrderIds.toArray());
        String selectFields = "id, billstatus";
        Map<Object, String> idToStatus = new HashMap<>(planOrderIds.size());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "mrp_planorder", selectFields, filter.toArray(), null);
        try {
            for (Row row : dataSet) {
                // Ids are read as Long, and the lookup below matches each row's plan order primary
                // key against these keys.
                Object id = row.getLong("id");
                String billStatus = row.getString("billstatus");
                idToStatus.put(id, billStatus);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // 更新页面上选中行的单据状态
        for (int rowIndex : selectedRows) {
            DynamicObject planOrder = (DynamicObject) this.getModel()
                    .getValue(KEY_PLAN_ORDER, rowIndex);
            if (planOrder != null) {
                Object pkValue = planOrder.getPkValue();
                String newStatus = idToStatus.get(pkValue);
                if (newStatus != null) {
                    this.getModel().setValue(KEY_BILL_STATUS, newStatus, rowIndex);
                }
            }
        }
    }

    /**
     * 获取操作的显示名称（国际化）
     */
    private String getOperationDisplayName(String operateKey) {
        if (OP_SUBMIT.equals(operateKey)) {
            return ResManager.loadKDString("提交", "PlanWorkbenchPlanOrderEditFormPlugin_3", "mpscmm-msplan-formplugin");
        } else if (OP_UNSUBMIT.equals(operateKey)) {
            return ResManager.loadKDString("撤销", "PlanWorkbenchPlanOrderEditFormPlugin_4", "mpscmm-msplan-formplugin");
        } else if (OP_AUDIT.equals(operateKey)) {
            return ResManager.loadKDString("审核", "PlanWorkbenchPlanOrderEditFormPlugin_5", "mpscmm-msplan-formplugin");
        } else if (OP_UNAUDIT.equals(operateKey)) {
            return ResManager.loadKDString("反审核", "PlanWorkbenchPlanOrderEditFormPlugin_6", "mpscmm-msplan-formplugin");
        }
        return operateKey;
    }

    /**
     * 显示操作错误信息
     */
    private void showOperationError(OperationResult result) {
        StringBuilder errMsg = new StringBuilder();
        if (result.getValidateResult() != null
                && result.getValidateResult().getValidateErrors() != null) {
            for (ValidateResult vr : result.getValidateResult().getValidateErrors()) {
                for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                    errMsg.append(info.getMessage());
                }
            }
        }
        if (errMsg.length() == 0 && result.getMessage() != null) {
            errMsg.append(result.getMessage());
        }
        this.getView().showTipNotification(errMsg.toString());
    }
}
