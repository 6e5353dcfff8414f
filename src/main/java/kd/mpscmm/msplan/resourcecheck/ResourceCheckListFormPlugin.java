/*
 * Drives the list of resource-check configurations: it validates the selected rows before running
 * a check, running a check against chosen business bills, marking or unmarking a config as a
 * business-list checkpoint, or a test run. beforeDoOperation validates the rows and, for most
 * operations, cancels the first attempt to show a Yes/No confirm; confirmCallBack then re-invokes
 * the operation with an "afterconfirm" option, and afterDoOperation does the work. The select-run
 * path opens either a business-bill list or a parameter form, and closedCallBack turns what those
 * forms return into result data and a job. A page-cache entry carries the id of a single config
 * whose SQL result is shown directly, from validation through to the job callback. Clicking the
 * last-result column opens that result, and setFilter limits the list to the current app unless
 * told to show all.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;
import kd.mpscmm.msplan.resourcecheck.consts.ResourceCheckConsts;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * List plugin for resource-check configurations. Job creation (createJob), task callbacks
 * (handleTaskCallBack) and row selection (getSelectIdValues) come from the base plugin and are
 * only called here.
 */
public class ResourceCheckListFormPlugin extends ResourceCheckExecBaseFormPlugin {
    private static final Log logger = LogFactory.getLog(ResourceCheckListFormPlugin.class);
    /**
     * Operation keys are compared with FormOperate.getOperateKey(). Three of them, execcheck,
     * setdefaultvale and unsetdefaultvale, are also reused as confirm callback ids, so
     * confirmCallBack can re-invoke the operation under the same key.
     */
    private static final String OP_EXECCHECK_SEL = "execcheck_select";
    private static final String OP_EXECCHECK = "execcheck";
    private static final String OP_PARAMSET = "paramset";
    private static final String OP_SETDEFAULTVALUE = "setdefaultvale";
    private static final String OP_UNSETDEFAULTVALUE = "unsetdefaultvale";
    private static final String OP_OPTEST = "optest";

    /**
     * Page-cache key for the id of the config whose SQL result is shown directly. "0" means none.
     * It is reset on every validation pass, set only when exactly one queried row has
     * isdirshowresult, and removed after an execcheck or execcheck_select callback.
     */
    private static final String CACHE_SHOWDIRSQLRESULTID = "cache_showdirresultid";

    /**
     * Builds the comma-separated field list "id,number,enable,…,isdirshowresult" for the
     * validation query. Any field read from those result rows in beforeDoOperation must also be
     * listed here.
     */
    public String getSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",").append("number");
        sb.append(",").append("enable");
        sb.append(",").append("status");
        sb.append(",").append("idsetfieldtag");
        sb.append(",").append("resultentitynumber");
        sb.append(",").append("bizresultfieldnumber");
        sb.append(",").append("opnumber");
        sb.append(",").append("isdefault");
        sb.append(",").append("mainentity");
        sb.append(",").append("isdirshowresult");// 作为检查结果直接展示SQL语句
        return sb.toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // These four keys share one validation loop. execcheck_select then branches off to open a
        // selection form, and the other three go through a confirm dialog.
        if (OP_EXECCHECK.equals(operateKey) || OP_EXECCHECK_SEL.equals(operateKey)
                || OP_SETDEFAULTVALUE.equals(operateKey) || OP_UNSETDEFAULTVALUE.equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject<String>();
            // On the re-invoked pass the option carries "afterconfirm", so validation and the
            // confirm are skipped and the operation runs. Without this early return, every Yes
            // would raise the same confirm again.
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                // 二次确认
                return;
            }
            boolean isSetDefValue = OP_SETDEFAULTVALUE.equals(operateKey);
            boolean isUnSetDefValue = OP_UNSETDEFAULTVALUE.equals(operateKey);
            boolean isSelectExec = OP_EXECCHECK_SEL.equals(operateKey);

            Object[] entryPrimaryKeyValues = getSelectIdValues();
            QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
            String selectProperties = getSelectProperties();
            // Reads the header fields of every selected config in one query, filtered by "id in"
            // over the selected ids.
            DynamicObjectCollection coll = QueryServiceHelper.query("msplan_resourcecheck", selectProperties,
                    new QFilter[]{qFilter});

            StringBuilder checkMsg = new StringBuilder();
            Set<String> selectRepeatSet = new HashSet<>(16);
            // These two are overwritten on each row, so after the loop they hold the last row's
            // values. The select path relies on the repeat-set check below to make sure every row
            // shared them.
            String mainEntityNumber = "";
            String idSetTag = "";
            // Resets the cache to "0" so that an id left from an earlier run is not shown for this
            // one.
            getView().getPageCache().put(CACHE_SHOWDIRSQLRESULTID, "0");

            for (DynamicObject dy : coll) {
                String number = dy.getString("number");
                String enable = dy.getString("enable");
                String status = dy.getString("status");
                boolean isDef = dy.getBoolean("isdefault");
                boolean isDirSqlShowResult = dy.getBoolean("isdirshowresult");

                mainEntityNumber = dy.getString("mainentity");
                idSetTag = dy.getString("idsetfieldtag");
                // Unsetting is allowed whatever the state. Every other operation needs enable "1"
                // and status "C", and each row that fails adds its own message.
                if (!isUnSetDefValue && (!"1".equals(enable) || !"C".equals(status))) {
                    checkMsg.append(String.format(ResManager.loadKDString("资源检查配置“%1$s”不处于已审核且可用状态。",
                            "ResourceCheckListFormPlugin_01", "mpscmm-msplan-formplugin"), number));
                }
                // 设置检查点，判断是否已添加过 设置的检查点同一个字段标识 + 同一个主实体单据
                if (isSetDefValue) {
                    // A config already marked as default cannot be marked again. The break stops
                    // the loop, so later rows are not validated and only this message is shown.
                    if (isDef) {
                        // 该检查已勾选设置默认值，不能重复设置
                        checkMsg.append(String.format(
                                ResManager.loadKDString("资源检查配置“%1$s”已勾选“业务单据列表进行资源检查”，不允许重复设置。",
                                        "ResourceCheckListFormPlugin_05", "mpscmm-msplan-formplugin"),
                                number));
                        break;
                    }

                    // Configs that show their SQL result directly cannot become business
                    // checkpoints. This also breaks out at the first such row.
                    if (isDirSqlShowResult) {
                        // 动态展示结果SQL的检查不能设置为业务检查方案
                        checkMsg.append(String.format(
                                ResManager.loadKDString("资源检查配置“%1$s”为动态展示结果SQL，该类型不允许设置为业务检查方案。",
                                        "ResourceCheckListFormPlugin_14", "mpscmm-msplan-formplugin"),
                                number));
                        break;
                    }

                    String bizresultfieldnumber = dy.getString("bizresultfieldnumber");
                    String opnumber = dy.getString("opnumber");
                    String mainEntity = dy.getString("mainentity");
                    Long id = dy.getLong("id");
                    // Looks for other default configs on the same main entity that use the same
                    // result field and operation. A non-empty return is treated as a clash, and
                    // its text goes into the message as the conflicting scheme numbers.
                    String existsBillnos = ResourceCheckUtils.checkExistsIsDefault(id, mainEntity, true, bizresultfieldnumber,
                            opnumber);
                    if (!StringUtils.isEmpty(existsBillnos)) {
                        checkMsg.append(String.format(
                                ResManager.loadKDString("编码“%1$s”的业务单据资源检查结果字段名称已存在于资源检查方案“%2$s”中，请修改。",
                                        "ResourceCheckListFormPlugin_33", "mpscmm-msplan-formplugin"),
                                dy.getString("number"), existsBillnos));
                    }
                }

                // 取消检查点
                if (isUnSetDefValue && !isDef) {
                    // 该检查未勾选设置默认值，不允许取消设置
                    checkMsg.append(String.format(
                            ResManager.loadKDString("资源检查配置“%1$s”未勾选“业务单据列表进行资源检查”，不允许取消设置。",
                                    "ResourceCheckListFormPlugin_09", "mpscmm-msplan-formplugin"),
                            number));
                    break;
                }

                // 选单检查前置检查
                if (isSelectExec) {
                    // Direct-SQL-result configs cannot run against selected bills. Otherwise the
                    // config's scope key is recorded for the uniqueness check below.
                    if (isDirSqlShowResult) {
                        // 动态展示结果SQL的检查不能选单检查
                        checkMsg.append(String.format(
                                ResManager.loadKDString("资源检查配置“%1$s”为动态展示结果SQL，不允许执行选单检查。",
                                        "ResourceCheckListFormPlugin_15", "mpscmm-msplan-formplugin"),
                                number));
                        break;
                    }
                    // The key joins idsetfieldtag and mainentity. For example, two configs with
                    // tag "a" on entity "E1" both give "a_E1", so the set keeps size 1. A third on
                    // "E2" adds "a_E2", the size becomes 2, and the selection is rejected.
                    selectRepeatSet.add(idSetTag + "_" + mainEntityNumber);
                }

                // The id is cached only when one row was queried, so a multi-row selection keeps
                // "0" and nothing is shown directly.
                if (isDirSqlShowResult && coll.size() == 1) {
                    // 只存在一条检查配置时，值缓存下来，后面直接展示
                    getView().getPageCache().put(CACHE_SHOWDIRSQLRESULTID, dy.getString("id"));
                }
            }
            // Every appended message is longer than one character, so any failure cancels the
            // operation and shows all collected messages together.
            if (checkMsg.length() > 1) {
                e.setCancel(true);
                getView().showTipNotification(checkMsg.toString());
                return;
            }

            // The select path has no confirm dialog. Its work continues in a form that reports
            // back through closedCallBack.
            if (isSelectExec) {
                // 选单检查
                if (selectRepeatSet.size() > 1) {
                    // 不能选多个不同的idsetfieldtag或者mainentity实体
                    e.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("只允许选择同一“检查范围”及“返回字段标识”的方案进行选单检查。",
                            "ResourceCheckListFormPlugin_11", "mpscmm-msplan-formplugin"));
                } else {
                    // 根据是否配置参数，存在参数则打开参数录入界面
                    DynamicObjectCollection checkParaColl = QueryServiceHelper.query("msplan_resourcecheck",
                            "checkparaentry,plugincheckparaentry,sqlcheckparaentry,checkparaentrygroup",
                            new QFilter[]{qFilter});
                    // Counts rows with a non-zero id in any fixed or combined parameter entry.
                    // Only zero versus non-zero matters below.
                    int checkpara = 0;
                    for (DynamicObject dyn : checkParaColl) {
                        // 固定参数
                        if (dyn.get("checkparaentry") != null && dyn.getLong("checkparaentry") != 0
                                || dyn.get("plugincheckparaentry") != null
                                && dyn.getLong("plugincheckparaentry") != 0
                                || dyn.get("sqlcheckparaentry") != null && dyn.getLong("sqlcheckparaentry") != 0) {
                            checkpara++;
                            // The continue keeps a row with both fixed and combined parameters
                            // from being counted twice.
                            continue;
                        }
                        // 组合参数
                        if (dyn.get("checkparaentrygroup") != null && dyn.getLong("checkparaentrygroup") != 0) {
                            checkpara++;
                        }
                    }

                    // 判断当前用户是否有查看“检查范围”权限
                    List<Long> allPermissionOrgs = filterOrgPermission(mainEntityNumber);
                    // Null or empty both mean the user may not view the check-scope entity, and
                    // nothing is opened.
                    if (null == allPermissionOrgs || allPermissionOrgs.isEmpty()) {
                        getView().showTipNotification(
                                String.format(ResManager.loadKDString("您没有检查范围“%1$s”的“查看”权限。",
                                        "ResourceCheckListFormPlugin_12", "mpscmm-msplan-formplugin"), mainEntityNumber));
                        return;
                    }
                    if (checkpara == 0) {
                        // 若没有参数，则直接打开业务列表 F7
                        openBizBillF7(mainEntityNumber, idSetTag, allPermissionOrgs);
                    } else {
                        // 存在参数，则打开参数录入界面
                        Map<String, Object> customParams = new HashMap<>(1);
                        // The selected config ids are passed as custom param "id". The form's
                        // result returns under action "execcheck_select_para".
                        customParams.put("id", entryPrimaryKeyValues);
                        openCustomForm("msplan_resourcecheck_ecs", customParams, ShowType.Modal);
                    }
                }
            } else {
                // 执行检查或设置/取消检查点前弹出确认
                FormOperate source = (FormOperate) e.getSource();
                if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                    // The listener's callback id is the operation key, which confirmCallBack uses
                    // to pick the operation to re-invoke.
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey, this);
                    String msg = ResManager.loadKDString("您确定要对选择的数据执行检查吗？", "ResourceCheckListFormPlugin_02",
                            "mpscmm-msplan-formplugin");
                    if (isSetDefValue) {
                        msg = ResManager.loadKDString("您确定要设置所选数据为业务单据列表检查点吗？",
                                "ResourceCheckListFormPlugin_07", "mpscmm-msplan-formplugin");
                    }
                    if (isUnSetDefValue) {
                        msg = ResManager.loadKDString("您确定要取消所选数据的业务单据列表检查点吗？",
                                "ResourceCheckListFormPlugin_10", "mpscmm-msplan-formplugin");
                    }
                    getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                    // Cancels this first attempt. The real run happens only when the user answers
                    // Yes and the operation is invoked again.
                    e.setCancel(true);
                }
            }
        } else if (OP_OPTEST.equals(operateKey)) {
            // 测试操作
            Object[] entryPrimaryKeyValues = this.getSelectIdValues();
            // Loads the full config objects, not a query projection, because the validation
            // service takes complete data entities.
            DynamicObject[] dys = BusinessDataServiceHelper.load(entryPrimaryKeyValues,
                    EntityMetadataCache.getDataEntityType("msplan_resourcecheck"));
            StringBuilder msg = new StringBuilder();
            for (DynamicObject dy : dys) {
                ResourceCheckDataValidService services = new ResourceCheckDataValidService();
                // Validates each config as if it were being submitted. The map must hold a Boolean
                // under "result", and a String-convertible "msg" when the result is false.
                Map<String, Object> resultMap = services.checkData(dy, "submit", true);
                boolean isValid = (Boolean) resultMap.get("result");
                if (!isValid) {
                    // Each failure becomes one line: "<number> <msg>".
                    msg.append(dy.getString("number")).append(" ");
                    msg.append(resultMap.get("msg").toString());
                    msg.append("\r\n");
                }
            }
            // An empty buffer means every config passed. Otherwise the failures are shown in a
            // modal detail form.
            if (msg.length() < 1) {
                getView().showSuccessNotification(ResManager.loadKDString("校验测试成功。",
                        "ResourceCheckListFormPlugin_13", "mpscmm-msplan-formplugin"));
            } else {
                openShowDetialForm(msg.toString());
            }
        } else if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
            // Save and Submit carry the list's app id as option variable "appId" for the operation
            // to read.
            operate.getOption().setVariableValue("appId", getView().getFormShowParameter().getAppId());
        }

    }

    /**
     * Opens a modal detail form in ADDNEW status and hands it the whole failure text as custom
     * param "msgString".
     */
    private void openShowDetialForm(String msg) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_rc_detialshow");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("msgString", msg);
        showParameter.setCloseCallBack(new CloseCallBack(this, "msplan_rc_detialshow"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the orgs on which the current user holds the given permission item for the entity
     * within this app, or an empty list without view permission. The permission cache is cleared
     * first so that the answer reflects current grants.
     */
    private List<Long> filterOrgPermission(String keyEntity) {
        String permItemId = "47150e89000000ac";
        PermissionServiceHelper.clearAllCache();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(getView().getFormShowParameter());
        // 检查范围实体
        boolean hasViewPermission = PermissionServiceHelper.hasViewPermission(userId, appId, keyEntity);
        return hasViewPermission
                ? PermissionServiceHelper.getAllPermissionOrgs(userId, appId, keyEntity, permItemId)
                : Collections.emptyList();
    }

    public void openBizBillF7(String bizEntityNumber, String idSetTag, List<Long> allPermissionOrgs) {
        // 打开检查范围实体的列表，供选择业务单据
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(bizEntityNumber, true);
        // Rows picked here come back to closedCallBack under "execcheck_select_f7".
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "execcheck_select_f7"));
        listShowParameter.setCustomParam("useorgIdFilter", allPermissionOrgs);
        listShowParameter.setShowFilter(true);
        listShowParameter.setShowFullScreen(true);

        // The permitted org ids are passed twice: as custom param "useorgIdFilter" and as the
        // list's use-org ids.
        listShowParameter.setUseOrgIds(allPermissionOrgs);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only these three keys get a confirm from beforeDoOperation, so only they are re-invoked
        // here.
        if (OP_EXECCHECK.equals(callBackId) || OP_SETDEFAULTVALUE.equals(callBackId)
                || OP_UNSETDEFAULTVALUE.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                // Marks the new invocation so that beforeDoOperation lets it through without
                // validating again. Answering No leaves the operation cancelled.
                operateOption.setVariableValue("afterconfirm", "true");
                getView().invokeOperation(callBackId, operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (OP_EXECCHECK.equals(operateKey)) {
            Object[] entryPrimaryKeyValues = getSelectIdValues();
            Set<Long> allResourceCheckIds = new HashSet<>(16);
            Map<Long, Set<Long>> srcMap = new HashMap<>(16);
            // buildResultData fills allResourceCheckIds and srcMap through its arguments and
            // returns a tag id. All three are handed to createJob.
            Long tagId = ResourceCheckUtils.buildResultData(entryPrimaryKeyValues, allResourceCheckIds, srcMap);
            createJob(tagId, allResourceCheckIds, operateKey, srcMap);
        }

        if (OP_PARAMSET.equals(operateKey)) {
            // 设置参数
            showConfigSetForm();
        }

        // 设置/取消业务单据列表检查点
        if (OP_SETDEFAULTVALUE.equals(operateKey) || OP_UNSETDEFAULTVALUE.equals(operateKey)) {
            // true marks the selected configs as checkpoints and false unmarks them. The list is
            // refreshed afterwards so the isdefault column shows the new state.
            ResourceCheckUtils.setDefaultValue(getSelectIdValues(), OP_SETDEFAULTVALUE.equals(operateKey));
            // 刷新列表
            refreshData();
        }
    }

    private void refreshData() {
        // Refreshes the bill-list control whose key comes from getBillListAp.
        BillList billList = (BillList) getView().getControl(getBillListAp());
        billList.refresh();
    }

    /**
     * Opens the single parameter record ResourceCheckConsts.KEY_PARAMDEFID in EDIT status, as a
     * 1080×400 modal, and passes custom param "view" = true.
     */
    private void showConfigSetForm() {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("msplan_rc_paramset");
        baseShowParameter.setPkId(ResourceCheckConsts.KEY_PARAMDEFID);
        baseShowParameter.setCustomParam("view", Boolean.TRUE);
        baseShowParameter.setShowTitle(true);
        baseShowParameter
                .setCaption(ResManager.loadKDString("参数设置", "ResourceCheckListFormPlugin_04", "mpscmm-msplan-formplugin"));
        OperationStatus operationStatus = OperationStatus.EDIT;
        baseShowParameter.setStatus(operationStatus);

        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1080px");
        css.setHeight("400px");
        baseShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A form closed without returning data is ignored for every action id.
        if (returnData == null) {
            return;
        }

        if (OP_EXECCHECK.equals(actionId) || OP_EXECCHECK_SEL.equals(actionId)) {
            // Passes the cached direct-SQL config id, or 0 when there is none. The cache is
            // removed afterwards so the next run starts without it.
            handleTaskCallBack(closedCallBackEvent.getReturnData(), getShowDirSqlResultId());
            // 清理缓存
            getView().getPageCache().remove(CACHE_SHOWDIRSQLRESULTID);
        }
        if ("execcheck_select_f7".equals(actionId)) {
            // 接收业务单据数据
            ListSelectedRowCollection returnLSRC = returnData instanceof ListSelectedRowCollection
                    ? (ListSelectedRowCollection) returnData
                    : null;
            if (returnLSRC == null || returnLSRC.isEmpty()) {
                return;
            }

            Object[] bizIds = returnLSRC.getPrimaryKeyValues();
            // Primary keys are cast to Long and de-duplicated into a set.
            Set<Long> bizIdSet = Arrays.stream(bizIds).mapToLong(obj -> (Long) obj).boxed().collect(Collectors.toSet());

            // 选择的检查方案
            Object[] resourceCheckIds = getSelectIdValues();
            Set<Long> resourceCheckIdSet = Arrays.stream(resourceCheckIds).mapToLong(obj -> (Long) obj).boxed()
                    .collect(Collectors.toSet());

            Set<Long> allResourceCheckIds = new HashSet<>(16);
            Map<Long, Set<Long>> srcMap = new HashMap<>(16);

            // This overload pairs the chosen business bill ids with the selected configs. It
            // returns the tag id and fills allResourceCheckIds and srcMap.
            Long tagId = ResourceCheckUtils.buildResultData(bizIdSet, resourceCheckIdSet, allResourceCheckIds, srcMap);

            // The job is created under execcheck_select, so its callback goes through the task
            // branch above.
            createJob(tagId, allResourceCheckIds, OP_EXECCHECK_SEL, srcMap);

        } else if ("execcheck_select_para".equals(actionId)) {
            // 接收参数录入界面返回的JSON数据
            String data = (String) returnData;
            // The parameter form returns a JSON string, which is parsed into "params" (a list of
            // maps) and "useOrg" (a long that defaults to 0).
            Map<String, Object> parsed = parseReturnData(data);
            List<Map<String, String>> params = (List<Map<String, String>>) parsed.get("params");
            long useOrg = (Long) parsed.get("useOrg");

            // 选择的检查方案
            Object[] resourceCheckIds = getSelectIdValues();

            Set<Long> resourceCheckIdSet = Arrays.stream(resourceCheckIds).mapToLong(obj -> (Long) obj).boxed().collect(Collectors.toSet());

            Set<Long> allResourceCheckIds = new HashSet<>(16);
            Map<Long, Set<Long>> srcMap = new HashMap<>(16);

            QFilter[] checkFilter = new QFilter[] {new QFilter("id", "in", resourceCheckIdSet)};
            // Loads the config's main entity together with its plugin parameter entry fields,
            // which saveParamsToResourceCheck uses.
            DynamicObject checkObj = BusinessDataServiceHelper.loadSingle("msplan_resourcecheck",
                            "mainentity,plugincheckparaentry.checkparajavfieldvalue,plugincheckparaentry.checkparajavfieldvalue_tag,plugincheckparaentry.checkparafieldjavanumber,plugincheckparaentry.checkparajavafieldtype", checkFilter);
            // 根据参数确定要检查的业务单据
            Set<Long> bizIdSet;
            DynamicObject mainEntity = checkObj != null ? checkObj.getDynamicObject("mainentity") : null;
            // True only when the list is non-null, non-empty and every entry has pluginpara "1". A
            // null or empty list goes to the business-parameter branch.
            boolean allPluginParams = params != null && !params.isEmpty()
                        && params.stream().allMatch(d -> "1".equals(d.get("pluginpara")));
            if (allPluginParams) {
                    // 全部都是插件参数
                    if (mainEntity != null) {
                            // The main entity's primary key is its entity number. Every id of that
                            // entity is queried with no filter, so all of its records become check
                            // targets.
                            String mainEntityNumber = (String) mainEntity.getPkValue();
                            bizIdSet = QueryServiceHelper.query(mainEntityNumber, "id", null).stream()
                                            .map(d -> d.getLong("id")).collect(Collectors.toSet());
                    } else {
                            bizIdSet = null;
                    }
                    // The run stops if there is no main entity or the entity holds no records.
                    if (bizIdSet == null || bizIdSet.isEmpty()) {
                            getView().showTipNotification(
                                            ResManager.loadKDString("检查方案的检查范围实体未配置或实体中无数据。", "ResourceCheckListFormPlugin_19",
                                                            "mpscmm-msplan-formplugin"));
                            return;
                    }
            } else {
                    // 正常业务参数
                    bizIdSet = ResourceCheckParaUtils.getBizIds(params);
                    if (bizIdSet == null || bizIdSet.isEmpty()) {
                            getView().showTipNotification(ResManager.loadKDString("设置的参数找不到数据，请重新输入参数。",
                                            "ResourceCheckListFormPlugin_18", "mpscmm-msplan-formplugin"));
                            return;
                    }
            }

            // Saves the entered parameters onto the config before the result data is built.
            ResourceCheckParaUtils.saveParamsToResourceCheck(checkObj, params);

            Long tagId = ResourceCheckUtils.buildResultData(bizIdSet, resourceCheckIdSet, allResourceCheckIds, srcMap);
            // This overload also passes the org chosen in the parameter form (0 when none was
            // given).
            createJob(tagId, allResourceCheckIds, OP_EXECCHECK_SEL, srcMap, useOrg);
        }
    }


    /**
     * 解析返回的数据
     * @param data 返回的数据
     * @return 包含params和useOrg的Map
     */
    private Map<String, Object> parseReturnData(String data) {
            // Expects a JSON object holding "checkParaList" and "useOrg". params stays null if
            // "checkParaList" is absent.
            Map<String, Object> returnMap = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
            List<Map<String, String>> params = (List<Map<String, String>>) returnMap.get("checkParaList");
            // 提取 useOrg
            Object useOrgObj = returnMap.get("useOrg");
            long useOrg = 0;
            // The org is parsed from its text. For example, "1001" gives 1001, while "x1" or a
            // missing key gives 0.
            if (useOrgObj != null) {
                    try {
                            useOrg = Long.parseLong(useOrgObj.toString());
                    } catch (NumberFormatException e) {
                            // 非数字时保持为0
                    }
            }
            Map<String, Object> result = new HashMap<>();
            result.put("params", params);
            result.put("useOrg", useOrg);
            return result;
    }

    /**
     * Null, "" and "0" all give 0L, and any other cached text is parsed. For example, "1234" gives
     * 1234L.
     */
    private Long getShowDirSqlResultId() {
        String ids = getView().getPageCache().get(CACHE_SHOWDIRSQLRESULTID);
        return ids != null && !"".equals(ids) && !"0".equals(ids) ? Long.parseLong(ids) : 0L;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        if (e == null || e.getFieldName() == null) {
            return;
        }
        String fieldName = e.getFieldName();
        // Only the last-result column is handled. Default link handling is cancelled so that the
        // result opens here instead.
        if ("lastcheckresult".equals(fieldName)) {
            e.setCancel(true);
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
            if (event != null) {
                // If the event carries no row, the first selected row is used.
                ListSelectedRow currentRow = event.getCurrentRow() == null ? getSelectedRows().get(0) : event.getCurrentRow();
                Long pkId = (Long) (currentRow.getPrimaryKeyValue());
                DynamicObject resourceCheck = getResourceCheck(pkId);
                // A missing config is treated like a config with no result id (0). Both lead to
                // the prompt to run the check again.
                Long resultId = resourceCheck == null ? 0L : resourceCheck.getLong("lastcheckresultid");
                String entityNumber = resourceCheck == null ? "" : resourceCheck.getString("resultentitynumber");

                if (resultId.equals(0L)) {
                    String msg = ResManager.loadKDString("当前资源检查配置没有对应的检查结果数据，请重新检查后刷新处理。",
                            "ResourceCheckListFormPlugin_08", "mpscmm-msplan-formplugin");
                    getView().showTipNotification(msg);
                    e.setCancel(true);
                    return;
                }
                // The recorded id can point to a result record that no longer exists, so its
                // existence is checked before opening.
                if (!QueryServiceHelper.exists(entityNumber, resultId)) {
                    String msg = ResManager.loadKDString("当前资源检查配置对应的检查结果数据不存在，请重新检查后刷新处理。",
                            "ResourceCheckListFormPlugin_16", "mpscmm-msplan-formplugin");
                    getView().showTipNotification(msg);
                    e.setCancel(true);
                    return;
                }

                // 检查范围为A时打开资源检查结果报表(msplan_checkresultreport)，否则打开结果单据
                if ("A".equals(resourceCheck.getString("checkrange"))) {
                    toResouceCheckResultReport("msplan_checkresultreport", resultId);
                } else {
                    toResouceCheckResultView(entityNumber, resultId);
                }

            }
        }
    }

    /**
     * Opens the report in a new main tab, filtered to this result id and data status "B". The
     * caption comes from custom param "resultformcaption" when it is non-empty.
     */
    private void toResouceCheckResultReport(String entityNumber, Long resultId) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(entityNumber);

        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getFilter().addFilterItem("f_checkresult", resultId);
        queryParam.getFilter().addFilterItem("f_datastatus", "B");

        String formcaption = (String) this.getView().getFormShowParameter().getCustomParams().get("resultformcaption");
        if (formcaption != null && formcaption.length() > 0) {
            parameter.setCaption(formcaption);
        }

        parameter.setQueryParam(queryParam);
        this.getView().showForm(parameter);
    }

    /**
     * Returns lastcheckresultid, resultentitynumber and checkrange for one config, or null when no
     * row matches.
     */
    public DynamicObject getResourceCheck(Long id) {
        String selectFields = "lastcheckresultid,resultentitynumber,checkrange";

        QFilter qf = new QFilter("id", "=", id);

        return QueryServiceHelper.queryOne("msplan_resourcecheck", selectFields, new QFilter[]{qf});
    }

    /**
     * Opens the result bill read-only (VIEW) in a new main tab, with the same optional caption as
     * the report.
     */
    private void toResouceCheckResultView(String entityName, Long resultId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityName);
        showParameter.setPkId(resultId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);

        String formcaption = (String) this.getView().getFormShowParameter().getCustomParams().get("resultformcaption");
        if (formcaption != null && formcaption.length() > 0) {
            showParameter.setCaption(formcaption);
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<? extends String, ?> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        // The filter is skipped only when custom param "isShowAll" is exactly the string "true".
        if (!("true".equals(customParams.get("isShowAll")))) {
            String showMode = this.getView().getFormShowParameter().getAppId();
            // Keeps configs tied to this form's app or to no app at all. For example, with app id
            // "X" the filter is fieldappid = "X" OR appid.number = "X" OR (fieldappid = "" AND
            // appid = "").
            QFilter qFilter = new QFilter("fieldappid", "=", showMode);
            qFilter.or("appid.number", "=", showMode);
            QFilter qFilter1 = new QFilter("fieldappid", "=", "");
            qFilter1.and("appid", "=", "");
            qFilter.or(qFilter1);
            e.getQFilters().add(qFilter);
        }
    }
    /**
     * Copies the given custom params onto the new form, applies the show type when one is given,
     * and always uses callback id "execcheck_select_para". Whatever form is opened here therefore
     * returns its data to the parameter branch of closedCallBack.
     */
    public void openCustomForm(String formId, Map<String, Object> customParams, ShowType showType) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(formId);
            if (customParams != null) {
                    for (Map.Entry<String, Object> entry : customParams.entrySet()) {
                            showParameter.getCustomParams().put(entry.getKey(), entry.getValue());
                    }
            }
            if (showType != null) {
                    showParameter.getOpenStyle().setShowType(showType);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "execcheck_select_para"));
            this.getView().showForm(showParameter);
    }
}
