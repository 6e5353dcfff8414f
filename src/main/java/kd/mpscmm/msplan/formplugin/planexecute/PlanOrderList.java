/*
 * Drives the plan order list's operations from the selected rows: drop, direct drop, split, batch
 * field update, update log and compensation. beforeDoOperation validates each one and writes the
 * chosen ids, bill numbers, org and order type into the page cache. afterDoOperation, or
 * confirmCallBack when the user agrees to go on without the invalid rows, reads those entries back
 * and opens the matching child form, so the before-handler must run first. closedCallBack
 * refreshes the list and keeps the selection. For compensation it recounts downstream bills found
 * through the BOTP tracker table and rewrites the plan order's drop quantity and statuses. The
 * filter hooks limit supply-org choices to the plan view and pin the order type given by the menu
 * parameter.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * 计划订单列表插件
 */
public class PlanOrderList extends AbstractListPlugin {

    /**
     * Logger for the drop timing lines in beforeDrop and for exceptions caught in repairData.
     */
    private static final Log logger = LogFactory.getLog(PlanOrderList.class);
    /**
     * Operation keys and the child forms they lead to: drop opens mrp_planorderdrop, split opens
     * mrp_planordersplit, compensate opens mrp_compensate and batchupdfield opens
     * msplan_batchupdfield. A successful alldrop only refreshes the list.
     */
    private static final String ALLDROP = "alldrop";
    private static final String DROP = "drop";
    private static final String SPLIT = "split";
    private static final String MRP_PLANORDERDROP = "mrp_planorderdrop";
    private static final String MRP_PLANORDERSPLIT = "mrp_planordersplit";
    private static final String MRP_COMPENSATE = "mrp_compensate";
    private static final String MSPLAN_BATCHUPDFIELD = "msplan_batchupdfield";

    /**
     * These keys serve several roles. alldropstatusselect is an operation key, a cache key and a
     * confirm callback id. alldropselect only caches the id list from beforeDrop, and
     * dropstatusselect is only a confirm callback id. compensate is an operation key and close
     * callback id. batchupdfield is an operation key, cache key, confirm id and close callback id.
     */
    private static final String ALLDROPSTATUSSELECT = "alldropstatusselect";
    private static final String ALLDROPSELECT = "alldropselect";
    private static final String DROPSTATUSSELECT = "dropstatusselect";
    private static final String COMPENSATE = "compensate";
    private static final String BATCHUPDFIELD = "batchupdfield";

    /**
     * Operation key that opens the update-log list for the selected plan orders.
     */
    private static final String UPDATELOG = "updatelog";

    /**
     * Reads the entity number before calling the parent, then walks the common filter columns,
     * treating each one as a CommonFilterColumn. Columns whose field starts with proorpurorg get
     * the plan-view org restriction for the mrp scene. The ordertype column is only remembered,
     * and it is removed when the menu passes an orderType parameter, because setFilter then adds a
     * fixed equality filter on that value.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String entityNumber = getEntityNumber();
        super.filterContainerInit(args);
        CommonFilterColumn orderTypeFilter = null;
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn columnFilter = (CommonFilterColumn) filterColumn;
            if (columnFilter.getFieldName().startsWith("proorpurorg")) {
                PlanViewOrgHelper.setPlanViewOrgFilter(columnFilter, entityNumber, "mrp");
            } else if("ordertype".equals(columnFilter.getFieldName())){
                orderTypeFilter = (CommonFilterColumn) filterColumn;
            }
        }
        if (orderTypeFilter != null && PlanOrderHelper.getMenuParams(this.getView(), "orderType") != null) {
            args.getCommonFilterColumns().remove(orderTypeFilter);
        }
    }

    /**
     * Entity id of the billlistap list control, or mrp_planorder when it is blank. Every query,
     * cache clear and child-form parameter in this class goes through it, so they all follow
     * whichever entity the list is showing.
     */
    private String getEntityNumber() {

        BillList billList = this.getControl("billlistap");
        String billFormId = billList.getEntityId();
        if (StringUtils.isBlank(billFormId)) {
            billFormId = "mrp_planorder";
        }
        return billFormId;
    }


    /**
     * Any filter field whose name contains proorpurorg has its F7 lookup narrowed to the ids
     * returned by PlanViewOrgHelper.getOrgIdsByPlanView; other fields keep the parent's behaviour.
     * The test here is contains, while filterContainerInit uses startsWith.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        super.filterContainerBeforeF7Select(args);

        String field = args.getFieldName();
        if (field != null && field.contains("proorpurorg")) {
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            args.addCustomQFilter(orgFilter);
        }
    }

    /**
     * Opens the follow-up form from what the matching before-handler cached. Drop,
     * alldropstatusselect and batchupdfield go on only when a result exists and succeeded. Their
     * before-handlers cancel the operation whenever any selected row is invalid, so mixed
     * selections reach the child form through confirmCallBack instead. The split branch has no
     * result test.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        final String key = e.getOperateKey();
        final OperationResult result = e.getOperationResult();

        // The drop JSON, proorpurorg and ordertype were cached by beforeDrop and msg by
        // getOrderType. The drop form receives all four as custom parameters, and its close
        // callback drop refreshes the list.
        if (StringUtils.equalsIgnoreCase(DROP, key) && result != null && result.isSuccess()) {
            String jsonStr = (String) this.getPageCache().get(DROP);
            String msg = this.getPageCache().get("msg");
            String orderType = this.getPageCache().get("ordertype");
            String org = this.getPageCache().get("proorpurorg");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(DROP, jsonStr);
            customParams.put("ordertype", orderType);
            customParams.put("proorpurorg", org);
            customParams.put("msg", msg);
            customParams.put("entitynumber", getEntityNumber());
            this.showView(MRP_PLANORDERDROP, customParams, DROP, ShowType.MainNewTabPage, null);
        } else if (StringUtils.equalsIgnoreCase(SPLIT, key)) {
            Map<String, Object> customParams = new HashMap<>();
            // Holds the primary key string of the single row that beforeSplit accepted.
            String jsonStr = (String) this.getPageCache().get(SPLIT);
            customParams.put(SPLIT, jsonStr);
            customParams.put("entitynumber", getEntityNumber());
            this.showView(MRP_PLANORDERSPLIT, customParams, SPLIT, ShowType.Modal, null);
        } else if (StringUtils.equalsIgnoreCase(ALLDROPSTATUSSELECT, key) && result != null && result.isSuccess()) {
            // beforeAllDrop cancels the operation whenever a row is invalid or a material check
            // fails, so this normally runs only for selections that are fully valid.
            allDropData();
        } else if (StringUtils.equalsIgnoreCase(BATCHUPDFIELD, key) && result != null && result.isSuccess()) {
            batchUpdFieldData();
        } else if (StringUtils.equalsIgnoreCase(ALLDROP, key) && result != null && result.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Turns the id-to-billno JSON cached by beforeAllDrop into a list of maps with id and billno.
     * It opens mrp_planorderbatchdrop modally with drop status B, the cached org and order type,
     * and the close callback jindu. Nothing opens when the cache is blank or holds an empty map.
     */
    private void allDropData() {
        Map<String, Object> customParams = new HashMap<>();
        String jsonStr = (String)this.getPageCache().get(ALLDROPSTATUSSELECT);
        customParams.put(ALLDROPSTATUSSELECT, jsonStr);
        String status = "B";
        // beforeAllDrop writes null under ordertype, so this path passes no order type on.
        String orderType = this.getPageCache().get("ordertype");
        String org = this.getPageCache().get("proorpurorg");

        List<Map<String, Object>> planorders = new ArrayList<>(100);
        if (StringUtils.isNotBlank(jsonStr)) {
            Map<Long, String> planorderBillnoMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
            for (Map.Entry<Long, String> data : planorderBillnoMap.entrySet()) {
                Map<String, Object> planorder = Maps.newHashMapWithExpectedSize(2);
                planorder.put("id", data.getKey());
                planorder.put("billno", data.getValue());
                planorders.add(planorder);
            }
        }

        if (planorders == null || planorders.size() <= 0) {
            return;
        }

        // Replaces the raw JSON put under the same key above, so the form receives the list of
        // maps rather than the string.
        customParams.put(ALLDROPSTATUSSELECT, planorders);
        customParams.put("dropstatus", status);
        customParams.put("ordertype", orderType);
        customParams.put("proorpurorg", org);
        customParams.put("entitynumber", getEntityNumber());
        this.showView("mrp_planorderbatchdrop", customParams, "jindu", ShowType.Modal, null);
    }

    /**
     * Opens formId with the given custom parameters and show type. The close callback is first
     * bound to callBackKey and then replaced by CALLBACK when that is non-null. Every caller in
     * this class passes null, so callBackKey decides which branch of closedCallBack handles the
     * close.
     */
    private void showView(String formId, Map<String, Object> customParams, String callBackKey, ShowType type,
        String CALLBACK) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        showParameter.getOpenStyle().setShowType(type);
        if (CALLBACK != null) {
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Dispatches by operation key. For drop, split, alldropstatusselect and batchupdfield it sets
     * batchop_batchsize to 0 on the operation option before running the matching check, which may
     * cancel the operation. Compensate and updatelog open their forms right here; a valid
     * selection does not cancel the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        if(op==null) {
            return;
        }
        String key = op.getOperateKey();
        if (StringUtils.equalsIgnoreCase(key, DROP)) {
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
            beforeDrop(e);
        } else if (StringUtils.equalsIgnoreCase(key, SPLIT)) {
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
            beforeSplit(e);
        } else if (StringUtils.equalsIgnoreCase(key, ALLDROPSTATUSSELECT)) {
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
            beforeAllDrop(e);
        } else if (StringUtils.equalsIgnoreCase(key, COMPENSATE)) {
            // The compensation form gets the selected plan order ids (only when rows are
            // selected), the main org ids of the selection and the entity number. What it returns
            // on close is handled in closedCallBack under the compensate key.
            FormShowParameter showParameter = new FormShowParameter();
            ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
            if (!listSelectedRows.isEmpty()) {
                List<Long> ids = new ArrayList<>(listSelectedRows.size());
                for (ListSelectedRow listSelectedRow : listSelectedRows) {
                    Object id = listSelectedRow.getPrimaryKeyValue();
                    // The primary key is parsed through its string form, so it has to be a decimal
                    // long.
                    ids.add(Long.valueOf(id.toString()));
                }
                showParameter.setCustomParam("planorderid", ids);
            }
            List<Long> mainOrgIds = getSelectedMainOrgIds();
            showParameter.setCustomParam("bizorg", mainOrgIds);
            showParameter.setFormId(MRP_COMPENSATE);
            showParameter.setCloseCallBack(new CloseCallBack(this, COMPENSATE));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("entitynumber", getEntityNumber());
            this.getView().showForm(showParameter);
        } else if (StringUtils.equalsIgnoreCase(key, BATCHUPDFIELD)) {
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
            beforeBatchUpdField(e);
        }else if(StringUtils.equalsIgnoreCase(key, UPDATELOG)) {
            beforeUpdateLog(e);
        }
    }

    /**
     * @description 查看更新日志
     * @param e
     */
    private void beforeUpdateLog(BeforeDoOperationEventArgs e) {
        // An empty selection cancels the operation with a tip. Otherwise it opens, in a new main
        // tab, a bos_list of msplan_planupdatelog records whose planorderid is among the selected
        // ids. The filter is added to the list parameter's own QFilter list before showForm.
        ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
        if (listSelectedRows == null || listSelectedRows.isEmpty()) {
            e.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择需要执行的数据。",
                            "PlanOrderList_0", "mpscmm-msplan-formplugin"));
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        IFormView view = this.getView();
        List<Long> planorderIds = new ArrayList<>(listSelectedRows.size());
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            planorderIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        filters.add(new QFilter("planorderid", "in", planorderIds));
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("msplan_planupdatelog");
        view.showForm(listShowParameter);
    }

    /**
     * @description 批量修改字段
     * @param e
     */
    private void beforeBatchUpdField(BeforeDoOperationEventArgs e) {
        // Only rows in bill status A may be batch updated. Any other status cancels the operation
        // and adds a message with its bill number, while the A rows go into the batchupdfield
        // cache even when others fail. If every row fails, one failure gives an error tip and
        // several give a message box. With a mix the user is asked whether to continue, and Yes
        // opens the form through confirmCallBack; with no failures afterDoOperation opens it.
        ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
        if (listSelectedRows == null || listSelectedRows.isEmpty()) {
            e.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择需要执行的数据。",
                            "PlanOrderList_0", "mpscmm-msplan-formplugin"));
            return;
        }
        List<String> errmsg = new ArrayList<>();
        StringBuilder errStr = new StringBuilder();
        Map<Long, String> idBillnoMap = new HashMap<>(listSelectedRows.size());
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            String billNo = listSelectedRow.getBillNo();
            String billStatus = listSelectedRow.getBillStatus();
            if (!billStatus.equals(BillStatus.A.name())) {
                e.setCancel(true);
                String msg = String.format(ResManager.loadKDString("%s：单据状态要为暂存状态，才允许批量修改。",
                        "PlanOrderList_27", "mpscmm-msplan-formplugin"), billNo);
                errmsg.add(msg);
                errStr.append(msg).append("\r\n");
                continue;
            }
            // 获取选择的计划订单的id,单据编号
            Object id = listSelectedRow.getPrimaryKeyValue();
            idBillnoMap.put(Long.valueOf(id.toString()), billNo);
        }
        String idBillnoStr = SerializationUtils.toJsonString(idBillnoMap);
        this.getPageCache().put(BATCHUPDFIELD, idBillnoStr);
        // Because the selection is non-empty, the first branch means exactly one row was selected
        // and it failed. Example: 3 rows with 1 not in status A give 1 message against 3 rows, so
        // the third branch asks whether to continue with the 2 cached rows.
        if (errmsg.size() == listSelectedRows.size() && errmsg.size() <= 1) {
            this.getView().showErrorNotification(errmsg.get(0));
            return;
        } else if (errmsg.size() == listSelectedRows.size() && errmsg.size() >= 1) {
            this.getView().showMessage(ResManager.loadKDString("批量修改失败", "PlanOrderList_28",
                    "mpscmm-msplan-formplugin"), errStr.toString(), MessageTypes.Default);
            return;
        } else if (errmsg.size() != listSelectedRows.size() && errmsg.size() >= 1) {
            this.getView()
                    .showConfirm(String.format(
                            ResManager.loadKDString("存在%s条状态不为暂存的数据，不允许批量修改，是否继续批量修改其他数据?",
                                    "PlanOrderList_29", "mpscmm-msplan-formplugin"),
                            errmsg.size()),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(BATCHUPDFIELD, this));
            return;
        }
    }

    /**
     * @description 直接投放
     * @param e
     */
    private void beforeAllDrop(BeforeDoOperationEventArgs e) {
        // Only audited rows (status C) may be dropped directly. Valid rows are recorded by id and
        // bill number and grouped by main org for the material checks; a failed check cancels the
        // operation. Then the id map is cached, ordertype is cleared and proorpurorg gets the org
        // of the last valid row. Unlike beforeDrop, there is no same-org test. Status messages
        // follow the pattern of beforeBatchUpdField, and Yes leads to allDropData.
        ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
        if (listSelectedRows == null || listSelectedRows.isEmpty()) {
            e.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择需要执行的数据。",
                            "PlanOrderList_0", "mpscmm-msplan-formplugin"));
            return;
        }
        List<String> errmsg = new ArrayList<>();
        StringBuilder errStr = new StringBuilder();
        Set<Long> orgs = Sets.newHashSetWithExpectedSize(listSelectedRows.size());
        // Stays 0 when no row is valid and is then cached as the string "0".
        Long org = 0L;
        Map<Long, String> idBillnoMap = new HashMap<>(listSelectedRows.size());
        Map<Long, Set<Long>> orgBillIdMap = new HashMap<>(16);
        Set<Long> billIds = null;
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            String billNo = listSelectedRow.getBillNo();
            String billStatus = listSelectedRow.getBillStatus();
            if (!billStatus.equals(BillStatus.C.name())) {
                e.setCancel(true);
                String msg = String.format(ResManager.loadKDString("%s：单据状态要为已审核状态，才允许直接投放。",
                        "PlanOrderList_24", "mpscmm-msplan-formplugin"), billNo);
                errmsg.add(msg);
                errStr.append(msg).append("\r\n");
                continue;
            }
            org = (Long) listSelectedRow.getMainOrgId();
            orgs.add(org);
            // 获取选择的计划订单的id,单据编号
            Object id = listSelectedRow.getPrimaryKeyValue();
            Long billId = Long.valueOf(id.toString());
            idBillnoMap.put(billId, billNo);
            // Groups bill ids per main org so each org's base data is checked under its own lookup
            // filter.
            billIds = orgBillIdMap.computeIfAbsent(org, k -> new HashSet<>());
            billIds.add(billId);
        }
        //校验生产数据、计划数据以及物料是否存在
        boolean isPass = checkData(idBillnoMap, orgBillIdMap);
        // checkData has already shown its messages; cancelling keeps afterDoOperation from opening
        // the batch drop form.
        if (!isPass) {
            e.setCancel(true);
            return;
        }
        String jsonStr = SerializationUtils.toJsonString(idBillnoMap);
        this.getPageCache().put(ALLDROPSTATUSSELECT, jsonStr);
        // Clears any order type left by an earlier drop, so allDropData passes none on.
        getPageCache().put("ordertype", null);
        getPageCache().put("proorpurorg", org.toString());

        if (errmsg.size() == listSelectedRows.size() && errmsg.size() <= 1) {
            this.getView().showErrorNotification(errmsg.get(0));
            return;
        } else if (errmsg.size() == listSelectedRows.size() && errmsg.size() >= 1) {
            this.getView().showMessage(ResManager.loadKDString("直接投放失败", "PlanOrderList_2",
                    "mpscmm-msplan-formplugin"), errStr.toString(), MessageTypes.Default);
            return;
        } else if (errmsg.size() != listSelectedRows.size() && errmsg.size() >= 1) {
            this.getView()
                    .showConfirm(String.format(
                            ResManager.loadKDString("存在%s条状态不为已审核的数据，不允许投放，是否继续投放其他数据?",
                                    "PlanOrderList_3", "mpscmm-msplan-formplugin"),
                            errmsg.size()),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(ALLDROPSTATUSSELECT, this));
            return;
        }

    }

    /**
     * 校验数据
     *
     * @param idBillnoMap 数据id与单据编码的映射关系
     * @param orgBillIdMap 供应组织与数据id的映射关系
     * @return
     */
    private boolean checkData(Map<Long, String> idBillnoMap, Map<Long, Set<Long>> orgBillIdMap) {
        // Runs the material checks on the valid rows and reports the result. One message becomes
        // an error tip; several are joined with CRLF into a message box titled as a failed drop.
        // Returns false whenever a message was produced. Empty maps skip the checks and return
        // true, so a selection with no valid rows passes here and is reported by the caller's
        // status messages.
        if (idBillnoMap == null || idBillnoMap.isEmpty() || orgBillIdMap == null || orgBillIdMap.isEmpty()) {
            return true;
        }
        List<String> errmsg = new ArrayList<>();
        //校验生产数据、计划数据和物料
        checkMaterialDatas(idBillnoMap, orgBillIdMap, errmsg);
        if (errmsg.size() == 1) {
            this.getView().showErrorNotification(errmsg.get(0));
            return false;
        } else if (errmsg.size() >= 1) {
            StringBuilder errStr = new StringBuilder();
            for (String msg : errmsg) {
                errStr.append(msg).append("\r\n");
            }
            this.getView().showMessage(ResManager.loadKDString("投放失败", "PlanOrderList_4",
                    "mpscmm-msplan-formplugin"), errStr.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * 校验物料
     * @param idBillnoMap
     * @param orgBillIdMap
     * @param errmsg
     */
    private void checkMaterialDatas(Map<Long, String> idBillnoMap, Map<Long, Set<Long>> orgBillIdMap, List<String> errmsg) {

        // Loads the selected plan orders whose materialspread is false, one row per entry with its
        // material id and number, then handles each supply org in turn. For each org's bills it
        // gathers entry material ids, skipping purchased-part order types, and runs three lookups:
        // production info, plan info and the material itself. Each lookup adds its own message for
        // each entry material it cannot find, so a material missing from all three gives three
        // messages.
        List<QFilter> filters = new ArrayList<>(3);
        Set<Long> materialIds = new HashSet<>(16);
        // Plan orders with materialspread true are left out of every check.
        filters.add(new QFilter("id", "in", idBillnoMap.keySet()));
        filters.add(new QFilter("materialspread", "=", false));
        try (DataSet planorderDs =
                QueryServiceHelper.queryDataSet(PlanOrderList.class.getName(), getEntityNumber(),
                        "id,ordertype,proorpurorg,entryentity.entrymaterial,entryentity.entrymaterial.number",
                        filters.toArray(new QFilter[0]), null)) {
            for (Map.Entry<Long, Set<Long>> orgBillIdEntry : orgBillIdMap.entrySet()) {
                Long orgId = orgBillIdEntry.getKey();
                Set<Long> billIds = orgBillIdEntry.getValue();
                Map<String, Object> params = new HashMap<>(16);
                params.put("ids", billIds);
                // The org's rows are filtered from a copy through the ids parameter, so
                // planorderDs stays intact for the next org. The inner copy is read once for the
                // material ids, and each lookup then copies orgPlanorderDs again.
                try (DataSet orgPlanorderDs = planorderDs.copy().filter("id in ids", params);) {

                    try (DataSet data = orgPlanorderDs.copy()) {
                        while (data.hasNext()) {
                            Row row = data.next();
                            String ordertype = row.getString("ordertype");
                            if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(ordertype)) {
                                continue;
                            }
                            Long entrymaterialId = row.getLong("entryentity.entrymaterial");
                            materialIds.add(entrymaterialId);
                        }
                    }
                    // materialIds is declared outside the org loop, so ids from earlier orgs
                    // remain in it. An org with no materials to check goes on to the next org.
                    if (materialIds.isEmpty()) {
                        continue;
                    }
                    checkMaterialInfo("bd_materialmftinfo", "id materialInfoid,masterid", errmsg,
                            orgPlanorderDs, materialIds, orgId, billIds, idBillnoMap, ResManager.loadKDString(
                                    "计划订单（编号：%1$s）中的组件物料编码“%2$s”未查询到生产信息。",
                                    "PlanOrderList_31", "mpscmm-msplan-formplugin"));
                    checkMaterialInfo("mpdm_materialplan", "id materialInfoid,masterid",
                            errmsg, orgPlanorderDs, materialIds, orgId, billIds, idBillnoMap,
                            ResManager.loadKDString("计划订单（编号：%1$s）中的组件物料编码“%2$s”未查询到计划信息。",
                                    "PlanOrderList_34", "mpscmm-msplan-formplugin"));
                    checkMaterialInfo("bd_material", "id materialInfoid,masterid", errmsg,
                            orgPlanorderDs, materialIds, orgId, billIds, idBillnoMap,
                            ResManager.loadKDString("计划订单（编号：%1$s）中的组件物料编码“%2$s”未查询到物料。",
                                    "PlanOrderList_37", "mpscmm-msplan-formplugin"));

                }
            }
        }
    }

    /**
     * Checks one base data entity for the given materials under the org's lookup filter, keeping
     * only records with status C and enable 1, and reads each record's id as materialInfoid
     * together with masterid. bdMaterialmftinfo holds whichever entity number the caller passes. A
     * copy of the org's plan order rows is left-joined to this on entry material equals masterid.
     * A row with no match has no materialInfoid and adds errorStr formatted with the bill number
     * and material number. Purchased-part order types are skipped.
     */
    private void checkMaterialInfo(String bdMaterialmftinfo, String selectfield,
                                   List<String> errmsg, DataSet dataset,
                                   Set<Long> materialIds, Long orgId, Set<Long> billIds,
                                   Map<Long, String> idBillnoMap,
                                   String errorStr) {
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterMaterial = new QFilter("masterid", "in", materialIds);
        QFilter basedataFilter = BaseDataServiceHelper.getLookUpListFilter(bdMaterialmftinfo, orgId, qFilterMaterial);
        QFilter[] matfilters = { qFilterStatus, qFilterEnable, basedataFilter };
        DataSet matdataset = QueryServiceHelper.queryDataSet(PlanOrderHelper.class.getName(), bdMaterialmftinfo,
                selectfield, matfilters, null);
        // Example: a plan order with entry materials M1 and M2, where only M1 has an audited,
        // enabled record for the org, joins to two rows. Only the M2 row has a null
        // materialInfoid, so one message is added. A material matched by several records only
        // repeats its joined row and adds nothing.
        try (DataSet dataSet = dataset.copy().leftJoin(matdataset).on("entryentity.entrymaterial", "masterid")
                .select(dataset.getRowMeta().getFieldNames(), matdataset.getRowMeta().getFieldNames()).finish();) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                String ordertype = row.getString("ordertype");
                if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(ordertype)) {
                    //如果订单类型为采购件 就跳过
                    continue;
                }
                Long materialInfoid = row.getLong("materialInfoid");
                String materialNumber = row.getString("entryentity.entrymaterial.number");
                // Null and zero both count as not found; the left join leaves the column null for
                // unmatched rows.
                if (StringUtils.isBlank(materialInfoid) || materialInfoid == 0L) {
                    String msg = String.format(errorStr, idBillnoMap.get(id),materialNumber);
                    errmsg.add(msg);
                }

            }
        }

    }

    /**
     * Handles Yes on the three continue-anyway confirmations; No does nothing. alldropstatusselect
     * goes straight to allDropData with the rows cached by beforeAllDrop, and batchupdfield goes
     * to batchUpdFieldData. The drop path redoes what beforeDrop skipped when it stopped at the
     * confirmation. It reloads the cached id list, rechecks order type and drop status in
     * getOrderType, and builds the id map itself before opening the drop form.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (ALLDROPSTATUSSELECT.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            allDropData();
        } else if (DROPSTATUSSELECT.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Holds only the ids of audited rows, written by beforeDrop before it asked for
            // confirmation.
            String idsStr = (String) this.getPageCache().get(ALLDROPSELECT);
            List<Long> ids = SerializationUtils.fromJsonString(idsStr, List.class);
            Map<Long, String> idBillnoMap = new HashMap<>(ids.size());
            List<String> errormsg = new ArrayList<>();
            // Fills idBillnoMap with audited rows that are not in drop status B. A mix of order
            // types, or any row already being dropped, stops the drop here.
            String orderType = getOrderType(idBillnoMap, ids, errormsg, true);
            if (errormsg.size() > 0) {
                if (errormsg.size() == 1) {
                    this.getView().showTipNotification(errormsg.get(0));
                } else if (errormsg.size() > 1) {
                    // The count passed equals the number of errors, so the result window reports
                    // no successes.
                    showOperationResultMulti(errormsg.size(), errormsg,
                            ResManager.loadKDString("分批投放", "PlanOrderList_5", "mpscmm-msplan-formplugin"));
                }
                return;
            }

            String jsonStr = SerializationUtils.toJsonString(idBillnoMap);
            // Org of the last valid row, cached by beforeDrop; msg is the empty string that
            // getOrderType wrote.
            String org = (String)this.getPageCache().get("proorpurorg");
            String msg = this.getPageCache().get("msg");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(DROP, jsonStr);
            customParams.put("ordertype", orderType);
            customParams.put("proorpurorg", org);
            customParams.put("msg", msg);
            customParams.put("entitynumber", getEntityNumber());
            this.showView(MRP_PLANORDERDROP, customParams, DROP, ShowType.MainNewTabPage, null);
        } else if (BATCHUPDFIELD.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            batchUpdFieldData();
        }
    }

    /**
     * Reads the id-to-billno JSON cached by beforeBatchUpdField and passes the deserialized map
     * itself, not the string, to msplan_batchupdfield. The form opens modally and its close comes
     * back as batchupdfield. A blank cache opens nothing.
     */
    private void batchUpdFieldData() {
        Map<String, Object> customParams = new HashMap<>();
        String jsonStr = (String)this.getPageCache().get(BATCHUPDFIELD);
        if(StringUtils.isBlank(jsonStr)) {
            return;
        }
        Map<Long, String> idbillnoMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        customParams.put(BATCHUPDFIELD, idbillnoMap);
        customParams.put("entitynumber", getEntityNumber());
        this.showView(MSPLAN_BATCHUPDFIELD, customParams, BATCHUPDFIELD, ShowType.Modal, null);
    }

    private void beforeDrop(final BeforeDoOperationEventArgs e) {
        // Batch drop needs audited rows (status C) from a single supply org. Invalid rows cancel
        // the operation and are reported as in beforeBatchUpdField, with Yes continuing through
        // confirmCallBack under dropstatusselect. Only when every row is valid does it go on: it
        // sorts the selection and checks order types and drop status through getOrderType. It then
        // caches ordertype and the drop JSON, which afterDoOperation hands to the drop form.
        ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
        if (listSelectedRows == null || listSelectedRows.isEmpty()) {
            e.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择需要执行的数据。",
                            "PlanOrderList_0", "mpscmm-msplan-formplugin"));
            return;
        }
        List<String> errormsg = new ArrayList<>();
        List<String> errmsg = new ArrayList<>();
        StringBuilder errStr = new StringBuilder();
        List<Long> ids = new ArrayList<>(listSelectedRows.size());
        Set<Long> orgs = Sets.newHashSetWithExpectedSize(listSelectedRows.size());
        Long org = 0L;
        Map<Long, String> idBillnoMap = new HashMap<>(listSelectedRows.size());
        Map<Long, Set<Long>> orgBillIdMap = new HashMap<>(16);
        Set<Long> billIds = null;
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            String billNo = listSelectedRow.getBillNo();
            String billStatus = listSelectedRow.getBillStatus();
            if (!billStatus.equals(BillStatus.C.name())) {
                e.setCancel(true);
                String msg = String.format(ResManager.loadKDString("%s：单据状态要为已审核状态，才允许分批投放。",
                        "PlanOrderList_25", "mpscmm-msplan-formplugin"), billNo);
                errmsg.add(msg);
                errStr.append(msg).append("\r\n");
                continue;
            }
            org = (Long) listSelectedRow.getMainOrgId();
            orgs.add(org);
            // 获取选择的计划订单的id,单据编号
            Object id = listSelectedRow.getPrimaryKeyValue();
            Long billId = Long.valueOf(id.toString());
            ids.add(billId);
            idBillnoMap.put(billId, billNo);
            billIds = orgBillIdMap.computeIfAbsent(org, k -> new HashSet<>());
            billIds.add(billId);
        }

        // orgs holds only the orgs of valid rows, so invalid rows from another org do not trip
        // this test. It runs before the material checks and the status messages.
        if (orgs != null && orgs.size() > 1) {
            e.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请选择供应组织相同的数据。",
                    "PlanOrderList_23", "mpscmm-msplan-formplugin"));
            return;
        }
        //校验生产数据、计划数据以及物料是否存在
        boolean isPass = checkData(idBillnoMap, orgBillIdMap);
        if (!isPass) {
            e.setCancel(true);
            return;
        }
        // The id list and org are cached before the status branches because the confirmation path
        // in confirmCallBack reads them back.
        String idsStr = SerializationUtils.toJsonString(ids);
        this.getPageCache().put(ALLDROPSELECT, idsStr);
        getPageCache().put("proorpurorg", org.toString());
        if (errmsg.size() == listSelectedRows.size() && errmsg.size() <= 1) {
            this.getView().showErrorNotification(errmsg.get(0));
            return;
        } else if (errmsg.size() == listSelectedRows.size() && errmsg.size() >= 1) {
            this.getView().showMessage(ResManager.loadKDString("分批投放失败", "PlanOrderList_7",
                    "mpscmm-msplan-formplugin"), errStr.toString(), MessageTypes.Default);
            return;
        } else if (errmsg.size() != listSelectedRows.size() && errmsg.size() >= 1) {
            this.getView()
                    .showConfirm(String.format(
                            ResManager.loadKDString("存在%s条状态不为已审核的数据，不允许投放，是否继续投放其他数据?",
                                    "PlanOrderList_3", "mpscmm-msplan-formplugin"),
                            errmsg.size()),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(DROPSTATUSSELECT, this));
            return;
        }
        // Sorts the event's selected rows in place by ascending row key.
        listSelectedRows.sort((o1, o2) -> {

            int row1 = o1.getRowKey();
            int row2 = o2.getRowKey();
            return row1 - row2;
        });

        // With the check flag true, a mix of order types is an error; rows in drop status B are
        // reported and left out of idBillnoMap.
        String orderType = getOrderType(idBillnoMap, ids, errormsg, true);
        if (errormsg.size() > 0) {
            e.setCancel(true);
            if (errormsg.size() == 1) {
                this.getView().showTipNotification(errormsg.get(0));
            } else if (errormsg.size() > 1) {
                showOperationResultMulti(errormsg.size(), errormsg,
                        ResManager.loadKDString("分批投放", "PlanOrderList_5", "mpscmm-msplan-formplugin"));
            }
            return;
        }
        // Timestamps are logged in milliseconds before and after serialisation.
        logger.info(String.format("计划订单投放:数据量:%s,开始时间%s", idBillnoMap.size(), System.currentTimeMillis()));
        String jsonStr = SerializationUtils.toJsonString(idBillnoMap);
        logger.info(String.format("计划订单投放:第一次序列化时间%s", System.currentTimeMillis()));
        // afterDoOperation reads these two entries to open mrp_planorderdrop.
        this.getPageCache().put("ordertype", orderType);
        this.getPageCache().put(DROP, jsonStr);

    }

    /**
     * Queries the plan orders by id and takes the first row's order type as the reference. With
     * ischeck true, the first row of another type adds one error and returns at once, leaving
     * idBillnoMap untouched. Otherwise rows not in status C are skipped, and rows with dropstatus
     * B add a drop-in-progress error naming their bill. All other rows go into idBillnoMap. It
     * caches an empty msg and returns the reference type, or an empty string when nothing is
     * found. Example: types X, X, Y give one error and return X.
     */
    private String getOrderType(Map<Long, String> idBillnoMap, List<Long> ids, List<String> errors, boolean ischeck) {
        String msg = "";
        String orderType = "";
        String billno = "";
        QFilter qFilter = new QFilter("id", "in", ids);
        String selectField =
                "id,billno,ordertype,material,billstatus,org,proorpurorg,startdate,enddate,orderqty,dropqty,endproqty,unit,qty,dropstatus";
        DynamicObjectCollection datas =
                QueryServiceHelper.query(getEntityNumber(), selectField, new QFilter[] {qFilter});
        if (datas != null && datas.size() > 0) {
            orderType = datas.get(0).getString("ordertype");
            for (DynamicObject data : datas) {
                String type = data.getString("ordertype");
                if (!StringUtils.equalsIgnoreCase(type, orderType) && ischeck) {
                    errors.add(ResManager.loadKDString("只能同时投放订单类型相同的计划订单。", "PlanOrderList_8",
                            "mpscmm-msplan-formplugin"));
                    return orderType;
                }
            }
            for (DynamicObject data : datas) {
                String billstatus = data.getString("billstatus");
                if (!BillStatus.C.name().equals(billstatus)) {
                    continue;
                }
                billno = data.getString("billno");
                String dropstatus = data.getString("dropstatus");
                if ("B".equals(dropstatus)) {
                    errors.add(String.format(ResManager.loadKDString("%s：投放中的数据目前正在投放，请稍后再投放。",
                            "PlanOrderList_9", "mpscmm-msplan-formplugin"), billno));
                    continue;
                }
                idBillnoMap.put(data.getLong("id"), billno);
            }
            this.getPageCache().put("msg", msg);
            return orderType;
        }
        return orderType;
    }

    /**
     * Split works on exactly one row, which is re-read from the entity by primary key. A missing
     * row, or a bill status other than A or B, cancels the operation with a tip. The accepted key
     * is cached as a string under split, and afterDoOperation passes it to mrp_planordersplit.
     */
    private void beforeSplit(final BeforeDoOperationEventArgs e) {
        ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
        if (listSelectedRows == null || listSelectedRows.isEmpty()) {
            e.setCancel(true);
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择需要执行的数据。",
                            "PlanOrderList_10", "mpscmm-msplan-formplugin"));
            return;
        }
        if (listSelectedRows.size() > 1) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("仅支持单条数据拆单。",
                    "PlanOrderList_11", "mpscmm-msplan-formplugin"));
            return;
        }
        ListSelectedRow row = listSelectedRows.get(0);
        DynamicObject planOrder =
                QueryServiceHelper.queryOne(getEntityNumber(), "billstatus,proorpurorg",
                        new QFilter[] {new QFilter("id", "=", row.getPrimaryKeyValue())});

        if (planOrder == null) {
            e.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("数据不存在。", "PlanOrderList_32", "mpscmm-msplan-formplugin"));
            return;
        }
        String billStatus = planOrder.getString("billstatus");
        if (!StringUtils.equalsIgnoreCase("A", billStatus) && !StringUtils.equalsIgnoreCase("B", billStatus)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("单据状态为暂存或已提交才允许拆分。",
                    "PlanOrderList_12", "mpscmm-msplan-formplugin"));
            return;
        }
        this.getPageCache().put(SPLIT, row.getPrimaryKeyValue().toString());

    }

    /**
     * Closing the drop, split, jindu or batchupdfield form refreshes the list while keeping the
     * selection; batchupdfield also shows a success tip when the form returned the string success.
     * The compensation form returns a map from plan order id to a string array of target bill type
     * and target id. Each entry goes through repairData. The collected errors then decide between
     * an error tip, the multi-result window and a success tip.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if (StringUtils.equalsIgnoreCase(DROP, key) || StringUtils.equalsIgnoreCase(SPLIT, key)
                || StringUtils.equalsIgnoreCase("jindu", key)) {
            // The selection is captured before the refresh so the same rows can be put back on
            // billlistap after the reload.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            this.getView().invokeOperation("refresh");
            BillList list = this.getView().getControl("billlistap");
            list.putSelectedRows(selectedRows);
            list.activeView(this.getView().getPageId());
        } else if (StringUtils.equalsIgnoreCase(BATCHUPDFIELD, key)) {
            if (event.getReturnData() != null && "success".equals(event.getReturnData())) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("批量修改成功。", "PlanOrderList_33", "mpscmm-msplan-formplugin"));
            }
            ListSelectedRowCollection selectedRows = getSelectedRows();
            this.getView().invokeOperation("refresh");
            BillList list = this.getView().getControl("billlistap");
            list.putSelectedRows(selectedRows);
            list.activeView(this.getView().getPageId());
        } else if (StringUtils.equalsIgnoreCase(COMPENSATE, key)) {
            Object obj = event.getReturnData();
            if (obj != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                Iterator iter = returnData.entrySet().iterator();
                List<String> errorinfos = new ArrayList<>();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> dealObj = (Map.Entry<String, Object>) iter.next();
                    String planOrderId = dealObj.getKey();
                    // value[0] is the target bill type and value[1] the target bill id, which may
                    // be blank when there is no target bill to load.
                    String[] value = (String[])dealObj.getValue();
                    String billtype = value[0];
                    repairData(billtype, planOrderId, value[1],errorinfos);
                }
                if (errorinfos.size() == 1) {
                    this.getView().showErrorNotification(errorinfos.get(0));
                } else if (errorinfos.size() > 1) {
                    // The number of returned plan orders is the total, so successes are that count
                    // minus the errors.
                    showOperationResultMulti(returnData.size(), errorinfos,
                            ResManager.loadKDString("异常投放校正", "PlanOrderList_13", "mpscmm-msplan-formplugin"));
                } else if (errorinfos.size() == 0) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("修复成功。", "PlanOrderList_14", "mpscmm-msplan-formplugin"));
                }
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Opens bos_operationresult modally. The title gives the total, the operation name, successes
     * as count minus errors, and the error count. At most the first five messages are passed, with
     * hasMore set when there are more than five. Example: count 8 with 3 errors gives 8 bills, 5
     * succeeded, 3 failed; with 7 errors the list holds 5 messages and hasMore is true. pkNumbers
     * carries a single 0-to-0 entry.
     */
    public void showOperationResultMulti(int count, List<String> errorinfos, String operateName) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        HashMap<Object, Object> pkNumbers = new HashMap<>();
        pkNumbers.put(0, 0);
        parameters.setCustomParam("pkNumbers", pkNumbers);
        int successCount = count - errorinfos.size();
        String title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张。","PlanOrderList_26",
        "mpscmm-msplan-formplugin"), count, StringUtils.isBlank(operateName) ? "" : operateName, successCount, errorinfos.size());
        parameters.setCustomParam("title", title);
        List<String> list = new ArrayList<>();
        int len = errorinfos.size();
        for (int i = 0; i < 5 && i < len; i++) {
            list.add(errorinfos.get(i));
        }
        parameters.setCustomParam("hasMore", errorinfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);
        this.getView().showForm(parameters);

    }

    /**
     * 异常投放修复
     *
     * @param billtype
     * @param leftkey
     * @param rightkey
     * @param errorinfos
     */
    private void repairData(String billtype, String leftkey, String rightkey, List<String> errorinfos) {
        // Loads the target bill by rightkey from billtype when rightkey is not blank, then the
        // plan order by leftkey with its quantity and status fields, and hands both to
        // checkDataQtyAndAepair. Any exception, including a key that is not a number, is logged
        // and shown in an error message box. It does not add to errorinfos.
        DynamicObject obj = null;
        QFilter filter = null;
        try {
            if (StringUtils.isNotBlank(rightkey)) {
                filter = new QFilter("id", "=", Long.valueOf(rightkey));
                obj = BusinessDataServiceHelper.loadSingle(rightkey, billtype);
            }
            filter = new QFilter("id", "=", Long.valueOf(leftkey));
            DynamicObject data = BusinessDataServiceHelper.loadSingle(getEntityNumber(),
                    "qty,dropqty,billstatus,dropstatus,schedule,orderqty", new QFilter[] {filter});
            checkDataQtyAndAepair(data, obj, errorinfos, leftkey);
        } catch (Exception ex) {
            logger.error("异常投放校正失败", ex);
            this.getView().showErrMessage(ResManager.loadKDString("异常投放校正失败。", "PlanOrderList_16",
                    "mpscmm-msplan-formplugin"), ex.getMessage());
        }
    }

    /**
     * 获取明细中的订单数量汇总，与投放数量对比
     * 
     * @param data
     * @param obj
     * @param errorinfos
     * @param leftkey
     */
    private void checkDataQtyAndAepair(DynamicObject data, DynamicObject obj, List<String> errorinfos, String leftkey) {
        // Rebuilds the plan order's drop quantity and statuses from its downstream bills, found in
        // T_BOTP_BillTracker by the entity's table id and the plan order id. Each target bill
        // except obj is loaded and summed twice: qtySubmit counts bills in any status but A,
        // qtyAudit bills in neither A nor B. If obj is still in status A it is deleted first, and
        // a failed delete records an error and leaves the plan order unchanged. The result is
        // saved through updatePlanOrderData.
        StringBuilder sBuilder = new StringBuilder();
        List<SqlParameter> params = new ArrayList<>();
        ConvertDataService reader = new ConvertDataService();
        // The table id of this define is the source table id matched in the tracker query.
        TableDefine mainTableDefine = reader.loadTableDefine(getEntityNumber(), this.getEntityNumber());
        Long myMainTableId = (Long) mainTableDefine.getTableId();
        BigDecimal orderQty = data.getBigDecimal("orderqty");
        BigDecimal dropQty = data.getBigDecimal("dropqty");
        BigDecimal qtySubmit = new BigDecimal(0);
        BigDecimal qtyAudit = new BigDecimal(0);
        String orderbillstatus = null;
        sBuilder.append("SELECT FTBillId,FTTableId ");
        sBuilder.append(" FROM T_BOTP_BillTracker ");
        sBuilder.append(" WHERE FSTableId = ? ");
        // Type -5 is java.sql.Types.BIGINT; the two parameters bind in order to the two question
        // marks.
        params.add(new SqlParameter(":FSTableId", -5, myMainTableId));
        sBuilder.append(" AND FSBillId = ? ");
        params.add(new SqlParameter(":FSBillId", -5, data.getPkValue()));
        ResultSetHandler<Map<Long, List<Long>>> action = new ResultSetHandler<Map<Long, List<Long>>>() {
            @Override
            public Map<Long, List<Long>> handle(ResultSet rs) throws Exception {
                // Maps each target table id to its list of target bill ids, appended in result
                // order.
                Map<Long, List<Long>> idsMap = new HashMap<>(rs.getRow());
                List<Long> tBillIds = null;
                while (rs.next()) {
                    Long tBillId = rs.getLong(1);
                    Long tTableId = rs.getLong(2);
                    tBillIds = idsMap.get(tTableId);
                    if (tBillIds == null) {
                        tBillIds = new ArrayList<>();
                    }
                    tBillIds.add(tBillId);
                    idsMap.put(tTableId, tBillIds);
                }
                return idsMap;
            }
        };
        Map<Long, List<Long>> orderIdsMap = DB.query(DBRoute.basedata, sBuilder.toString(),
                params.toArray(new SqlParameter[params.size()]), action);
        // With no tracker rows both sums stay zero, obj is neither deleted nor read for its
        // status, and orderbillstatus stays null, so qty ends up zero below.
        if (orderIdsMap != null && orderIdsMap.size() > 0) {
            // Each tracker entry's target table is loaded and summed with its own bill type, so
            // downstream bills spanning several target tables are all counted.
            for (Map.Entry<Long, List<Long>> entry : orderIdsMap.entrySet()) {
                String billtype = reader.loadTableDefine(entry.getKey()).getEntityNumber();
                List<Long> ids = entry.getValue();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billtype);
                DynamicObject[] orders = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), dataEntityType);
                for (DynamicObject order : orders) {
                    // obj is kept out of the sums here; when the write-back quantity is chosen
                    // below, it may be added back.
                    if (obj != null && order.getPkValue().equals(obj.getPkValue())) {
                        continue;
                    }
                    qtySubmit = getDownOrderQty(order, billtype, qtySubmit, BillStatus.B.name(), data.getPkValue());
                    qtyAudit = getDownOrderQty(order, billtype, qtyAudit, BillStatus.C.name(), data.getPkValue());
                }
            }
            if (obj != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ignorewarn", String.valueOf(true));
                option.setVariableValue("ignoreinteraction", String.valueOf(true));
                option.setVariableValue("strictvalidation", String.valueOf(true));
                OperationResult result = null;
                String billno = obj.getString("billno");
                String entityName = obj.getDynamicObjectType().getDisplayName().getLocaleValue();
                orderbillstatus = obj.getString("billstatus");
                // Only a target bill still in status A is deleted. In any other status it is kept
                // and may be counted when qty is chosen below.
                if (BillStatus.A.name().equals(orderbillstatus)) {
                    result = OperationServiceHelper.executeOperate("delete", obj.getDynamicObjectType().getName(), new DynamicObject[] {obj},
                            option);
                    boolean issuccess = isFailInfo(result,
                            ResManager.loadKDString("删除", "PlanOrderList_18", "mpscmm-msplan-formplugin"), errorinfos,
                            billno, entityName);
                    // isFailInfo returns true on success. On failure its message is already in
                    // errorinfos, and returning skips the plan order update.
                    if (!issuccess) {
                        return;
                    }
                }
            }
        }
        // 最新下游单状态
        String writeBackStatus = BillStatus.B.name();
        // 新的单据状态
        if (qtySubmit.compareTo(dropQty) == 0) {
            // Picks the write-back status. If the submitted sum equals dropQty the status is B,
            // and if the audited sum equals it the status is C. Otherwise obj's own quantity is
            // added to each sum: B when dropQty covers qtySubmit plus obj's submitted quantity,
            // else C when it covers qtyAudit plus obj's audited quantity, else B. Example: dropQty
            // 100, qtySubmit 60, qtyAudit 40, and obj in status C holding 40 gives B, since 100 >=
            // 60 + 40.
            writeBackStatus = BillStatus.B.name();
        } else if (qtyAudit.compareTo(dropQty) == 0) {
            writeBackStatus = BillStatus.C.name();
        } else {
            if (obj != null
                    && dropQty.compareTo(getDownOrderQty(obj, obj.getDynamicObjectType().getName(), qtySubmit,
                            BillStatus.B.name(), data.getPkValue())) >= 0) {
                writeBackStatus = BillStatus.B.name();
            } else if (obj != null
                    && dropQty.compareTo(getDownOrderQty(obj, obj.getDynamicObjectType().getName(), qtyAudit,
                            BillStatus.C.name(), data.getPkValue())) >= 0) {
                writeBackStatus = BillStatus.C.name();
            }
        }
        BigDecimal qty = new BigDecimal(0);
        // For B, the repaired bill's quantity is added on top of qtySubmit unless that bill was in
        // A, since an A bill was deleted above. For C, the repaired bill's quantity is added on top
        // of qtyAudit, but only when that bill is itself in C.
        if (BillStatus.B.name().equals(writeBackStatus)) {
            if (obj != null && StringUtils.isNotBlank(orderbillstatus)
                    && !BillStatus.A.name().equals(orderbillstatus)) {
                qtySubmit = getDownOrderQty(obj, obj.getDynamicObjectType().getName(), qtySubmit, BillStatus.B.name(),
                        data.getPkValue());
            }
            // Example: qtySubmit 60, with obj in status C holding 40 for this plan order, makes
            // qty 100.
            qty = qtySubmit;
        } else if (BillStatus.C.name().equals(writeBackStatus)) {
            if (obj != null && StringUtils.isNotBlank(orderbillstatus)
                    && BillStatus.C.name().equals(orderbillstatus)) {
                qtyAudit = getDownOrderQty(obj, obj.getDynamicObjectType().getName(), qtyAudit, BillStatus.C.name(),
                        data.getPkValue());
            }
            qty = qtyAudit;
        }
        // Compares qty with orderQty. A positive qty below orderQty gives drop status C, and qty
        // above orderQty gives B. qty equal to orderQty, with orderQty not above dropQty, gives
        // bill status D and drop status D; anything else keeps drop status A and bill status C.
        // Example with orderQty 100: qty 0 gives A, 40 gives C and 120 gives B. qty 100 with
        // dropQty 100 gives D, but with dropQty 80 it gives A.
        String dropstatus = PlanOrderConst.DropStatusEnum.A.name();
        String billStatus = BillStatus.C.name();
        if (qty.compareTo(BigDecimal.ZERO) > 0 && orderQty.compareTo(qty) > 0) {
            dropstatus = PlanOrderConst.DropStatusEnum.C.name();
        } else if (orderQty.compareTo(qty) < 0) {
            dropstatus = PlanOrderConst.DropStatusEnum.B.name();
        } else if (orderQty.compareTo(qty) == 0 && orderQty.compareTo(dropQty) <= 0) {
            billStatus = "D";
            dropstatus = PlanOrderConst.DropStatusEnum.D.name();
        }
        // qty becomes the plan order's dropqty, and its qty field is set to zero.
        updatePlanOrderData(leftkey, BigDecimal.ZERO, qty, dropstatus, billStatus);
    }

    /**
     * 获取下游单据的下单量
     * 
     * @param order
     * @param name
     * @param qty
     * @param billStatus
     * @param srcId
     * @return BigDecimal
     */
    public BigDecimal getDownOrderQty(DynamicObject order, String name, BigDecimal qty, String billStatus,
        Object srcId) {
        // Adds to qty the quantities of the order's entries that point back to srcId and returns
        // the new total; BigDecimal is immutable, so callers must use the return value.
        // pm_purapplybill entries match srcbillid and add applyqty. pom_mftorder and om_mftorder
        // entries match sourceentryseq as a string and add qty; any other entity adds nothing.
        // With billStatus B, bills in status A are skipped; with C, bills in A or B are. Example:
        // a pm_purapplybill bill in status B with entries of 30 and 20 for this plan order adds 50
        // with B and nothing with C.
        if ("pm_purapplybill".equals(name)) {
            DynamicObjectCollection collections = order.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : collections) {
                String orderStatus = order.getString("billstatus");
                Long srcBillId = entry.getLong("srcbillid");
                if (!srcId.toString().equals(srcBillId.toString())) {
                    continue;
                }
                if ((BillStatus.B.name().equals(orderStatus) || BillStatus.A.name().equals(orderStatus))
                        && BillStatus.C.name().equals(billStatus)) {
                    continue;
                } else if (BillStatus.A.name().equals(orderStatus) && BillStatus.B.name().equals(billStatus)) {
                    continue;
                }
                qty = qty.add(entry.getBigDecimal("applyqty"));
            }
        } else if ("pom_mftorder".equals(name) || "om_mftorder".equals(name)) {
            DynamicObjectCollection collections = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : collections) {
                String orderStatus = order.getString("billstatus");
                String srcBillId = entry.getString("sourceentryseq");
                if (!srcId.toString().equals(srcBillId)) {
                    continue;
                }
                if ((BillStatus.B.name().equals(orderStatus) || BillStatus.A.name().equals(orderStatus))
                        && BillStatus.C.name().equals(billStatus)) {
                    continue;
                } else if (BillStatus.A.name().equals(orderStatus) && BillStatus.B.name().equals(billStatus)) {
                    continue;
                }
                qty = qty.add(entry.getBigDecimal("qty"));
            }
        }
        return qty;
    }

    /**
     * 更新计划订单数据
     * 
     * @param leftkey
     * @param bigDecimalQty
     * @param dropqty
     * @param dropstatus
     * @param billstatus
     */
    private void updatePlanOrderData(String leftkey, BigDecimal bigDecimalQty, BigDecimal dropqty, String dropstatus,
        String billstatus) {
        // Loads the plan order by leftkey and sets qty, dropqty, surplusdropqty as orderqty minus
        // dropqty, both statuses and an empty schedule, then saves it. After the save it clears
        // the plan order's entry in the drop-status cache. Example: orderqty 100 and dropqty 40
        // leave surplusdropqty 60; a dropqty above orderqty makes it negative.
        QFilter filter = new QFilter("id", "=", Long.valueOf(leftkey));
        DynamicObject[] datas = BusinessDataServiceHelper.load(getEntityNumber(),
                "qty,dropqty,billstatus,dropstatus,schedule,surplusdropqty,orderqty", new QFilter[] {filter});
        for (DynamicObject data : datas) {
            data.set("qty", bigDecimalQty);
            data.set("dropqty", dropqty);
            data.set("surplusdropqty", data.getBigDecimal("orderqty").subtract(dropqty));
            data.set("dropstatus", dropstatus);
            data.set("billstatus", billstatus);
            data.set("schedule", "");
        }
        SaveServiceHelper.save(datas);
        String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
        PlanOrderCacheMrg.clearCache(type, leftkey);
    }

    /**
     * 判断是否成功
     * 
     * @param result
     * @return boolean
     */
    public boolean isFailInfo(OperationResult result, String action, List<String> errorinfos, String billno,
        String entityName) {
        // Returns true when the operation succeeded. On failure it adds one message to errorinfos.
        // The message holds the downstream entity name, bill number and action, every error or
        // validation message from the result, and advice to delete the downstream bill by hand.
        if (!result.isSuccess()) {
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("下游", "PlanOrderList_19", "mpscmm-msplan-formplugin")).append(entityName)
                    .append(ResManager.loadKDString("单据编号为：", "PlanOrderList_20", "mpscmm-msplan-formplugin"))
                    .append(billno).append(action)
                    .append(ResManager.loadKDString("失败：", "PlanOrderList_21", "mpscmm-msplan-formplugin"));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                error.append(info.getMessage());
            }
            error.append(ResManager.loadKDString("修复失败,请自行删除下游单据。", "PlanOrderList_22", "mpscmm-msplan-formplugin"));
            errorinfos.add(error.toString());
        }
        return result.isSuccess();
    }

    /**
     * When the menu passes a non-empty orderType, the list shows only plan orders of that order
     * type, and filterContainerInit hides the matching filter column.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orderType = PlanOrderHelper.getMenuParams(this.getView(), "orderType");
        if (!StringUtils.isEmpty(orderType)) {
            e.addCustomQFilter(new QFilter("ordertype", "=", orderType));
        }
    }

    /**
     * Passes the menu's orderType, which may be null, into the custom parameters of the bill form
     * opened from the list.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String orderType = PlanOrderHelper.getMenuParams(this.getView(), "orderType");
        e.getParameter().getCustomParams().put("orderType", orderType);
    }
}
