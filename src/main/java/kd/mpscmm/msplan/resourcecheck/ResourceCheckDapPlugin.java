/*
 * Drives a three-step wizard ("wizardap") that runs one resource check and then shows its results.
 * When a check number arrives in the custom parameters, the check's id is stored in the
 * "resourcecheck" field and the form named by custom parameter "page1" opens in the first
 * container. The "checkandnextbutton" operation reads a JSON parameter list from the page cache
 * under "resourcecheck_ecsd", copies it into this form's fields, validates them and starts the
 * check through ResourceCheckOpService, then shows the resulting log bill in "page2". "restart"
 * does the reverse copy, from the fields into the cached list, before starting. "selectresult"
 * moves to step 2 once the log status is "B", shows the result bill in "page3" and fills summary
 * labels according to custom parameter "type". "stopexeccheck" disables the check's job and marks
 * its log "D".
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckOpService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 应用插件
 */
public class ResourceCheckDapPlugin extends AbstractBillPlugIn implements WizardStepsListener {

    /**
     * Logger that afterStart and aftertRestart use to record the raw cached parameter JSON and the
     * page id when the cache entry is missing.
     */
    private static final Log log = LogFactory.getLog(ResourceCheckDapPlugin.class);

    /**
     * 注册控件事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin as the wizard's listener is what routes step events to update.
        Wizard wizard = (Wizard) this.getControl("wizardap");
        wizard.addWizardStepsListener(this);
    }

    /**
     * setCurrentstep完成动作事件
     *
     * @param e
     */
    @Override
    public void update(StepEvent e) {
        // The step index reported by the event is marked "finish". A new map is built on each
        // call, so no status from an earlier call carries over.
        int value = e.getValue();
        Wizard wizard = (Wizard) this.getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap<String, Object>();
        currentStepMap.put("currentStep", value);
        currentStepMap.put("currentStatus", "finish");
        wizard.setWizardCurrentStep(currentStepMap);

    }

    /**
     * 数据绑定完成后事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 创建新数据后置事件 -- 设置默认值时和创建新数据时都会触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom parameters come from the caller that opened this form. Keys used across this
        // class include "resourcechecknumber", "page1", "page2", "page3" and "type".
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        String resourceCheckNumber = (String) customParams.get("resourcechecknumber");
        // Without a check number nothing is loaded, no page1 form is opened and the wizard keeps
        // its designed state.
        if (resourceCheckNumber != null && resourceCheckNumber.length() != 0) {
            QFilter qf = new QFilter("number", "=", resourceCheckNumber);
            // Only the id is queried. It is stored in the "resourcecheck" field, which afterStart
            // reads for the check number and afterStopExecCheck reads to load the full check.
            DynamicObject resourceCheck = QueryServiceHelper.queryOne("msplan_resourcecheck", "id", new QFilter[]{qf});
            this.getModel().setValue("resourcecheck", resourceCheck.getLong("id"));
            Map<String, Object> customParamMap = new HashMap<String, Object>();
            customParamMap.put("id", resourceCheck.getLong("id"));
            // Both flags are passed to the embedded page1 form as its own custom parameters.
            customParamMap.put("resourcecheck_ecsd", "true");
            // The page1 form id comes from custom parameter "page1". "page1" is both the container
            // key and the page-cache key under which the child page id is kept.
            showInContainerBasedataForm((String) customParams.get("page1"), "page1", "page1", customParamMap);
            // Step 0 becomes "process". setWizardStutus then shows only panel "flexpanelap1" and
            // hides the step 1 and step 2 panels.
            this.setWizardStutus("process", null, null);
        }
    }

    /**
     * 打开容器基础资料表单
     *
     * @param formId          :基础资料表单标识
     * @param targetId        ：容器panel名称
     * @param pageCacheStr：pageCache中存储便于刷新标识
     * @param customParams    :修改相应的值
     */
    private void showInContainerBasedataForm(String formId, String targetId, String pageCacheStr, Map<String, Object> customParams) {
        // Embeds the form in the container control named targetId, sized to fill it. After
        // showForm, the child's page id is stored in this view's page cache under pageCacheStr.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // 设置打开方式
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 容器控件名
        formShowParameter.getOpenStyle().setTargetKey(targetId);
        // 设置传递参数
        formShowParameter.getCustomParams().putAll(customParams);
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        // 调出页面
        this.getView().showForm(formShowParameter);
        // 对关联界面的PageId进行缓存
        this.getPageCache().put(pageCacheStr, formShowParameter.getPageId());
    }

    /**
     * 打开容器单据表单（查看状态）
     *
     * @param formId          :单据表单标识
     * @param targetId        ：容器panel名称
     * @param pageCacheStr：pageCache中存储便于刷新标识
     * @param customParams    :修改相应的值
     * @param billId          :单据主键
     */
    public void showInContainerBillShowForm(String formId, String targetId, String pageCacheStr, Map<String, Object> customParams, Long billId) {
        // Same container embedding as showInContainerBasedataForm, but opens the bill whose
        // primary key is billId, read-only.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        //设置主键
        showParameter.setPkId(billId);
        // 设置打开方式
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 容器控件名
        showParameter.getOpenStyle().setTargetKey(targetId);
        // 设置传递参数
        showParameter.getCustomParams().putAll(customParams);
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        showParameter.getOpenStyle().setInlineStyleCss(style);
        // 调出页面
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
        // 对关联界面的PageId进行缓存
        this.getPageCache().put(pageCacheStr, showParameter.getPageId());
    }


    /**
     * 打开容器ReportShow表单
     *
     * @param formId
     * @param customParams
     * @param billId
     */
    private void showInContainerReportShowForm(String formId, Map<String, Object> customParams, Long billId) {
        // Opens a report in container mode, with no target key set. The query is filtered to
        // "f_checkresult" equal to billId and "f_datastatus" equal to "B".
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        ReportQueryParam queryParam = new ReportQueryParam();
        parameter.getCustomParams().putAll(customParams);
        queryParam.getFilter().addFilterItem("f_checkresult", billId);
        queryParam.getFilter().addFilterItem("f_datastatus", "B");
        parameter.setQueryParam(queryParam);
        this.getView().showForm(parameter);


    }


    /**
     * 字段数值修改事件 -- 只有value发生修改时火触发
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // A page-cache flag "isIgnoreChangeListener" set to "true" suppresses all handling below.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener")))
            return;
        String Name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is inspected. An empty set returns at once.
        if (changeSet.length <= 0)
            return;
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        int rowindex = changeSet[0].getRowIndex();
        //新数据不同才触发事件
        if (Objects.equals(oldValue, newValue))
            return;
    }

    /**
     * 设置步骤条状态
     *
     * @param currentStatus0
     * @param currentStatus1
     * @param currentStatus2
     */
    private void setWizardStutus(String currentStatus0, String currentStatus1, String currentStatus2) {
        // Each non-null argument sets that step's status, in the order 0, 1, 2. The same map is
        // reused, and its two keys are overwritten before each call.
        Wizard wizard = (Wizard) this.getControl("wizardap");
        Map<String, Object> currentStepMap = new HashMap<String, Object>();
        if (currentStatus0 != null) {
            currentStepMap.put("currentStep", 0);
            currentStepMap.put("currentStatus", currentStatus0);
            wizard.setWizardCurrentStep(currentStepMap);
        }
        if (currentStatus1 != null) {
            currentStepMap.put("currentStep", 1);
            currentStepMap.put("currentStatus", currentStatus1);
            wizard.setWizardCurrentStep(currentStepMap);
        }
        if (currentStatus2 != null) {
            currentStepMap.put("currentStep", 2);
            currentStepMap.put("currentStatus", currentStatus2);
            wizard.setWizardCurrentStep(currentStepMap);
        }
        // Panel visibility follows the first argument, in order 0, 1, 2, that equals "process".
        // Example: ("finish", "process", null) updates steps 0 and 1, shows "flexpanelap5" and
        // hides the others. If no argument is "process", visibility is left unchanged.
        if ("process".equals(currentStatus0)) {
            this.getView().setVisible(true, new String[]{"flexpanelap1"});
            this.getView().setVisible(false, new String[]{"flexpanelap5", "flexpanelap51", "flexobj","flexclose", "page3"});
        } else if ("process".equals(currentStatus1)) {
            this.getView().setVisible(true, new String[]{"flexpanelap5"});
            this.getView().setVisible(false, new String[]{"flexpanelap1", "flexpanelap51", "flexobj","flexclose", "page3"});
        } else if ("process".equals(currentStatus2)) {
            this.getView().setVisible(true, new String[]{"flexpanelap51", "flexobj","flexclose", "page3"});
            this.getView().setVisible(false, new String[]{"flexpanelap1", "flexpanelap5"});
        }

    }

    /**
     * 操作成功后事件
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        // Each handled operation key maps to one follow-up action. Other keys only run the base
        // handling.
        if ("checkandnextbutton".equals(operateKey)) {
            afterStart(true);
        } else if ("closeexeccheck".equals(operateKey)) {
            // Closes this view after the close operation succeeds. Nothing else is done.
            this.getView().close();
        } else if ("stopexeccheck".equals(operateKey)) {
            afterStopExecCheck();
        } else if ("selectresult".equals(operateKey)) {
            afterSelectResult();
        } else if ("restart".equals(operateKey)) {
            aftertRestart();
        }
    }

    /**
     * 重新启动检查
     */
    private void aftertRestart() {
        // Unlike the first start, a restart treats the current field values as the source. They
        // are validated before anything is read from the cache.
        Boolean check = checkData();
        if (!check)
            return;
        String resourcecheck_ecsd = this.getView().getPageCache().get("resourcecheck_ecsd");
        log.info("resourcecheck_ecsd json:" + "resourcecheck_ecsd" + " getpagecache:" + resourcecheck_ecsd);
        if (resourcecheck_ecsd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入物料。", "ResourceCheckDapPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
            log.info("resourcecheck_ecsd pageid:" + this.getView().getPageId());
            return;
        }
        // The cached JSON is a list of maps with the keys "key", "type" and "value".
        List<Map<String, String>> checkParaList = SerializationUtils.fromJsonString(resourcecheck_ecsd, List.class);
        // getParaObj overwrites the "value" entries in place with the current field values.
        getParaObj(checkParaList);
        // The updated list must be cached before afterStart, because afterStart re-reads the cache
        // rather than taking the list as an argument. Passing false keeps it from copying the
        // values back onto the fields.
        this.getView().getPageCache().put("resourcecheck_ecsd", SerializationUtils.toJsonString(checkParaList));
        afterStart(false);

    }

    /**
     * 校验必填项
     */
    private Boolean checkData() {
        // Checks run in a fixed order: org, material (conditionally), BOM expansion config, then
        // query date. The first failure shows a tip and returns false.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        String type = (String) customParams.get("type");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入使用组织。", "ResourceCheckDapPlugin_19", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        }
        // integrityBoolean stays false for any other type, so material is required only when
        // "type" is "routeintegrity" with "routetreeintegrity" checked, or "bomintegrity" with
        // "bomtreeintegrity" checked. Example: with type "bomexplosion", an empty material list
        // passes.
        Boolean integrityBoolean=false;
        if ("routeintegrity".equals(type)) {
            integrityBoolean=(Boolean)this.getModel().getValue("routetreeintegrity");
        }else if ("bomintegrity".equals(type)){
            integrityBoolean=(Boolean)this.getModel().getValue("bomtreeintegrity");
        }
        DynamicObjectCollection material = (DynamicObjectCollection) this.getModel().getValue("material");
        if ((material == null || material.size() == 0) && (("routeintegrity".equals(type)&&integrityBoolean)||("bomintegrity".equals(type)&&integrityBoolean))) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入物料。", "ResourceCheckDapPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        }
        DynamicObject expandconfig = (DynamicObject) this.getModel().getValue("expandconfig");
        if (expandconfig == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入BOM展开定义。", "ResourceCheckDapPlugin_18", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        }
        Date searchdate = (Date) this.getModel().getValue("searchdate");
        if (searchdate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入查询时间。", "ResourceCheckDapPlugin_7", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 获取参数值
     *
     * @param checkParaList
     */
    private void getParaObj(List<Map<String, String>> checkParaList) {
        // Inverse of setParaObj: reads each field back into its parameter entry as a string. A
        // null list does nothing.
        if (checkParaList != null) {
            for (Map<String, String> checkPara : checkParaList) {
                String paraKey = checkPara.get("key");
                //处理虚拟字段问题，重新取物料字段
                if ("material.masterid".equals(paraKey) || "masterid".equals(paraKey))
                    paraKey = "material";
                String type = checkPara.get("type");
                String value = checkPara.get("value");
                Control control = this.getView().getControl(paraKey);
                // An entry is rewritten only when its type letter matches the control class. H, I
                // and A entries take the current field value even if they arrived with null.
                if ("H".equals(type) && control instanceof BasedataEdit) {
                    DynamicObject hValue = (DynamicObject) this.getModel().getValue(paraKey);
                    // Basedata values are stored as the referenced id in decimal text. An empty
                    // field stores null.
                    checkPara.put("value", hValue == null ? null : String.valueOf(hValue.getLong("id")));
                } else if ("I".equals(type) && control instanceof DateTimeEdit) {
                    Date iValue = (Date) this.getModel().getValue(paraKey);
                    // Dates are stored as epoch milliseconds in decimal text, the same form
                    // setParaObj parses back.
                    checkPara.put("value", iValue == null ? null : String.valueOf(iValue.getTime()));
                } else if ("A".equals(type) && control instanceof MulBasedataEdit) {
                    // Each multi-basedata row keeps its reference in "fbasedataid". The ids are
                    // joined with commas, e.g. ids 101 and 205 give "101,205".
                    StringBuilder mulValue = new StringBuilder();
                    DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue(paraKey);
                    if (collection != null) {
                        for (DynamicObject dynamicObject : collection) {
                            mulValue.append(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
                            mulValue.append(",");
                        }
                    }
                    // The trailing comma is dropped. If no ids were collected, the value becomes
                    // null rather than an empty string.
                    checkPara.put("value", "".equals(mulValue.toString()) ? null : mulValue.substring(0, mulValue.length() - 1));
                } else if ("E".equals(type) && control instanceof FieldEdit) {
                    // A flag entry is rewritten only if it already carried a value. Its new text
                    // is "true" or "false" from the Boolean field.
                    if (value != null) {
                        Boolean EValue = (Boolean) this.getModel().getValue(paraKey);
                        checkPara.put("value", EValue.toString());
                    }
                }

            }
        }

    }


    /**
     * 启动检查
     */
    private void afterStart(Boolean isSetParaObj) {
        // The parameter list must already be in the page cache under "resourcecheck_ecsd".
        // Otherwise the material tip is shown and nothing starts.
        String resourcecheck_ecsd = this.getView().getPageCache().get("resourcecheck_ecsd");
        log.info("resourcecheck_ecsd json:" + "resourcecheck_ecsd" + " getpagecache:" + resourcecheck_ecsd);
        if (resourcecheck_ecsd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入物料。", "ResourceCheckDapPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
            log.info("resourcecheck_ecsd pageid:" + this.getView().getPageId());
            return;
        }
        List<Map<String, String>> checkParaList = SerializationUtils.fromJsonString(resourcecheck_ecsd, List.class);
        // true only for "checkandnextbutton": the cached values are first pushed into the fields
        // and their visibility is set.
        if (isSetParaObj)
            setParaObj(checkParaList);
        // Validation runs after the copy, so it checks the values that came from the cache.
        Boolean check = checkData();
        if (!check)
            return;
        ResourceCheckOpService service = new ResourceCheckOpService();
        DynamicObject resourceCheck = (DynamicObject) this.getModel().getValue("resourcecheck");
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("org");
        // checkData has already rejected a null org, so the 0 fallback is not reached on this
        // path.
        long useOrg = orgDyn == null ? 0L : orgDyn.getLong("id");
        // The check number, the parameter list and the org id are passed to the service. The
        // returned map is read for "result", "logid" and "msg". A null map ends the method
        // silently.
        Map<String, Object> map = service.start(resourceCheck.getString("number"), checkParaList, useOrg);
        if (map != null) {
            Boolean status = (Boolean) map.get("result");
            if (status) {
                String resultLogId = (String) map.get("logid");
                // "logid" is a string holding a number. It is matched against the log's "tagid",
                // and the matching log's own id goes into the "resourcechecklog" field.
                DynamicObject logDyn = QueryServiceHelper.queryOne("msplan_resourcechecklog", "id", new QFilter[]{new QFilter("tagid", "=", Long.parseLong(resultLogId))});
                this.getModel().setValue("resourcechecklog", logDyn.getLong("id"));
                // The model cache is refreshed after storing the log reference.
                this.getModel().updateCache();
                Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
                Map<String, Object> customParamMap = new HashMap<String, Object>();
                customParamMap.put("resourcecheck_ecsd", "true");
                // The log bill opens read-only in container "page2", using the form id from custom
                // parameter "page2".
                showInContainerBillShowForm((String) customParams.get("page2"), "page2", "page2", customParamMap, logDyn.getLong("id"));
                // Step 0 is finished and step 1 is in process, which shows panel "flexpanelap5".
                this.setWizardStutus("finish", "process", null);
            } else {
                // On failure, the cached JSON is logged and the service's "msg" text is shown as a
                // tip.
                log.info("ResourceCheckOpService start error:" + resourcecheck_ecsd);
                this.getView().showTipNotification((String) map.get("msg"));
            }
        }
    }


    /**
     * 查看检查结果分析
     */
    private void afterSelectResult(){
        // The status on the model's log object can lag behind the database, so a value other than
        // "B" is re-checked with a fresh query before refusing.
        DynamicObject resourcechecklog = (DynamicObject) this.getModel().getValue("resourcechecklog");
        String status = resourcechecklog.getString("resourcecheckstatus");
        if(!"B".equals(status)){
            QFilter qf = new QFilter("id", "=", resourcechecklog.getLong("id"));
            DynamicObject resourceCheckLog = QueryServiceHelper.queryOne("msplan_resourcechecklog", "id,resourcecheckstatus,checkresultid", new QFilter[]{qf});
            if(!"B".equals(resourceCheckLog.getString("resourcecheckstatus"))){
                this.getView().showTipNotification(ResManager.loadKDString("检查处理不为检查完成状态，无法查看检查结果分析。", "ResourceCheckDapPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }
            // Once the database shows "B", its "checkresultid" is copied onto the model object,
            // because the next lines read it from there.
            resourcechecklog.set("checkresultid", resourceCheckLog.getLong("checkresultid"));
        }
        Map<String, Object> customParamMap = new HashMap<String, Object>();
        customParamMap.put("resourcecheck_ecsd", "true");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        Long resultId = resourcechecklog.getLong("checkresultid");

        // Steps 0 and 1 are finished and step 2 is in process. visbleflex then picks the summary
        // panels for the check type.
        this.setWizardStutus("finish", "finish", "process");
        visbleflex();
        // The result bill opens read-only in container "page3", using the form id from custom
        // parameter "page3".
        showInContainerBillShowForm((String) customParams.get("page3"), "page3", "page3", customParamMap, resultId);
        // The labels are filled after the result page is shown. They are computed from the stored
        // result rows, not from the embedded page.
        setresultLabel();
    }

    /**
     * 设置结果标签值
     */
    private void setresultLabel(){
        // Nothing happens unless the custom parameters contain "type". Only three type values set
        // labels.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams!=null&&customParams.containsKey("type")){
            DynamicObject resourcechecklog = (DynamicObject) this.getModel().getValue("resourcechecklog");
            Long resultId = resourcechecklog.getLong("checkresultid");
            // Each returned row carries the result header id plus the fields of one entry line.
            // That is why the loops below treat rows as entry lines.
            DynamicObjectCollection checkResult= QueryServiceHelper.query("msplan_checkresult", "id,entryentity.bizbillno,entryentity.reserve2,entryentity.reserve4,entryentity.reserve6,entryentity.bizorg,entryentity.reserve1,entryentity.reserve3,entryentity.reserve5,entryentity.reserve9", new QFilter[]{new QFilter("id", "=", resultId)});
            if(checkResult==null)
                return;
            // "bomexplosion" writes three counts: distinct "bizbillno" values to "labelap2",
            // distinct non-empty "reserve4" values to "labelap24", and the "reserve4" values of
            // rows whose "reserve2" equals the localized text "ResourceCheckDapPlugin_3" to
            // "labelap25". Example: rows (B1,S1,match), (B1,S2,other), (B2,S1,match) give 2, 2 and
            // 1.
            if ("bomexplosion".equals(customParams.get("type"))){
                Set<String> srcSet=new HashSet<>(8);
                Set<String> replaceSet=new HashSet<>(8);
                Set<String> bomSet=new HashSet<>(8);
                for (DynamicObject checkResultObj:checkResult ) {
                    String src=checkResultObj.getString("entryentity.reserve4");
                    if (src!=null&&src.length()>0)
                        srcSet.add(src);
                    String replace=checkResultObj.getString("entryentity.reserve2");
                    if(ResManager.loadKDString("是", "ResourceCheckDapPlugin_3", "mpscmm-msplan-formplugin", new Object[0]).equals(replace))
                        replaceSet.add(src);
                    String bom=checkResultObj.getString("entryentity.bizbillno");
                    bomSet.add(bom);
                }
                Label lab2 = (Label) this.getControl("labelap2");
                lab2.setText(String.valueOf(bomSet.size()));
                Label lab24 = (Label) this.getControl("labelap24");
                lab24.setText(String.valueOf(srcSet.size()));
                Label lab25 = (Label) this.getControl("labelap25");
                lab25.setText(String.valueOf(replaceSet.size()));

            }else if("bomintegrity".equals(customParams.get("type"))){
                Set<String> selfSet=new HashSet<>(8);
                Set<String> outsourceSet=new HashSet<>(8);
                Set<String> virtualSet=new HashSet<>(8);
                Set<String> statusSet=new HashSet<>(8);
                Set<String> enableSet=new HashSet<>(8);
                // The result rows hold display names, not stored keys. These maps turn combo keys
                // into names so rows can be compared by text.
                Map<String, String> materialAttrComMap=getItemComMap("pdm_mftbom","entry.entrymaterial.materialattr");
                Map<String, String> statusAttrComMap=getItemComMap("pdm_mftbom","status");
                Map<String, String> enableAttrComMap=getItemComMap("pdm_mftbom","enable");
                for (DynamicObject checkResultObj:checkResult ) {
                    String bomintegrity = checkResultObj.getString("entryentity.reserve6");
                    String org = checkResultObj.getString("entryentity.bizorg");
                    String bom = checkResultObj.getString("entryentity.bizbillno");
                    String materialAttr = checkResultObj.getString("entryentity.reserve2");
                    String material=checkResultObj.getString("entryentity.reserve1");
                    String status=checkResultObj.getString("entryentity.reserve5");
                    String enable=checkResultObj.getString("entryentity.reserve4");
                    // Only rows whose "reserve6" equals the localized text
                    // "ResourceCheckDapPlugin_2" count toward any of the five labels.
                    if (ResManager.loadKDString("不完整", "ResourceCheckDapPlugin_2", "mpscmm-msplan-formplugin", new Object[0]).equals(bomintegrity)){
                        // Rows are keyed by org, material and attribute text joined together, so
                        // the same material under two orgs counts twice. The attribute is compared
                        // with the names of combo keys "10030", "10050" and "10020".
                        if (materialAttr!=null&&materialAttr.length()>0&&materialAttrComMap!=null&&materialAttr.equals(materialAttrComMap.get("10030")))
                            selfSet.add(org+material+materialAttr);
                        if (materialAttr!=null&&materialAttr.length()>0&&materialAttrComMap!=null&&materialAttr.equals(materialAttrComMap.get("10050")))
                            outsourceSet.add(org+material+materialAttr);
                        if (materialAttr!=null&&materialAttr.length()>0&&materialAttrComMap!=null&&materialAttr.equals(materialAttrComMap.get("10020")))
                            virtualSet.add(org+material+materialAttr);
                        // Status and enable are counted per BOM number when the row's text differs
                        // from the name of combo key "C" or "1" respectively. Empty values are
                        // never counted.
                        if(status!=null&&status.length()>0&&statusAttrComMap!=null&&!status.equals(statusAttrComMap.get("C")))
                            statusSet.add(bom);
                        if(enable!=null&&enable.length()>0&&enableAttrComMap!=null&&!enable.equals(enableAttrComMap.get("1")))
                            enableSet.add(bom);
                    }
                }

                Label labelap26 = (Label) this.getControl("labelap26");
                labelap26.setText(String.valueOf(selfSet.size()));
                Label labelap241 = (Label) this.getControl("labelap241");
                labelap241.setText(String.valueOf(outsourceSet.size()));
                Label labelap251 = (Label) this.getControl("labelap251");
                labelap251.setText(String.valueOf(virtualSet.size()));
                Label labelap271 = (Label) this.getControl("labelap271");
                labelap271.setText(String.valueOf(statusSet.size()));
                Label labelap2421 = (Label) this.getControl("labelap2421");
                labelap2421.setText(String.valueOf(enableSet.size()));

            }else if ("routeintegrity".equals(customParams.get("type"))){
                // For routes, the incomplete check gates only "exceptionRoute". The status and
                // enable sets, and the total of distinct org+material pairs, take every row.
                Set<String> exceptionRoute=new HashSet<>(8);
                Set<String> totalMaterial=new HashSet<>(8);
                Set<String> statusSet=new HashSet<>(8);
                Set<String> enableSet=new HashSet<>(8);
                Map<String, String> statusAttrComMap=getItemComMap("pdm_route","status");
                Map<String, String> enableAttrComMap=getItemComMap("pdm_route","enable");
                for (DynamicObject checkResultObj:checkResult ) {
                    String routeintegrity = checkResultObj.getString("entryentity.reserve6");
                    String org = checkResultObj.getString("entryentity.bizorg");
                    String material = checkResultObj.getString("entryentity.reserve1");
                    String status=checkResultObj.getString("entryentity.reserve5");
                    String enable=checkResultObj.getString("entryentity.reserve4");
                    String routenunmber=checkResultObj.getString("entryentity.reserve9");
                    if (ResManager.loadKDString("不完整", "ResourceCheckDapPlugin_2", "mpscmm-msplan-formplugin", new Object[0]).equals(routeintegrity)) {
                        exceptionRoute.add(org + material);
                    }
                    if(status!=null&&status.length()>0&&statusAttrComMap!=null&&!status.equals(statusAttrComMap.get("C")))
                        statusSet.add(routenunmber);
                    if(enable!=null&&enable.length()>0&&enableAttrComMap!=null&&!enable.equals(enableAttrComMap.get("1")))
                        enableSet.add(routenunmber);
                    totalMaterial.add(org + material);
                }
                Label labelap27 = (Label) this.getControl("labelap27");
                labelap27.setText(String.valueOf(exceptionRoute.size()));
                Label labelap242 = (Label) this.getControl("labelap242");
                labelap242.setText(String.valueOf(totalMaterial.size()));
                Label labelap272 = (Label) this.getControl("labelap272");
                labelap272.setText(String.valueOf(statusSet.size()));
                Label labelap2422 = (Label) this.getControl("labelap2422");
                labelap2422.setText(String.valueOf(enableSet.size()));
            }
        }
    }

    /**
     * 通过实体动态属性字段标识获取下拉项值与名称的映射
     * @param entity
     * @param field
     * @return
     */
    private Map<String, String> getItemComMap(String entity, String field){
        // Maps each combo item's stored value to its name in the current locale. If the property
        // is not a ComboProp, an empty map is returned.
        Map<String, String> attrComMap=new HashMap<>(16);
        IDataEntityProperty entryPropertied= ResourceCheckParaUtils.getIDataEntityProperty(entity,field);
        if (entryPropertied instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) entryPropertied;
            List<ValueMapItem> ss= comboProp.getComboItems();
            for (ValueMapItem item:ss) {
                attrComMap.put(item.getValue(),item.getName().getLocaleValue());
            }
        }
        return attrComMap;
    }


    /**
     * 设置参数对象
     * @param checkParaList
     */
    private void setParaObj(List<Map<String, String>> checkParaList) {
        // All six parameter fields are hidden first. Each list entry then makes its own field
        // visible, so fields with no matching entry stay hidden.
        this.getView().setVisible(false, new String[]{"org", "material", "expandconfig", "searchdate", "bomtreeintegrity", "routetreeintegrity"});
        if (checkParaList != null) {
            for (Map<String, String> checkPara : checkParaList) {
                String paraKey = checkPara.get("key");
                //处理虚拟字段问题，重新取物料字段
                if ("material.masterid".equals(paraKey) || "masterid".equals(paraKey))
                    paraKey = "material";
                String type = checkPara.get("type");
                String value = checkPara.get("value");
                Control control = this.getView().getControl(paraKey);
                if ("H".equals(type) && control instanceof BasedataEdit) {
                    if (value != null) {
                        // H values are ids in decimal text. A null value clears the field but
                        // still shows it.
                        this.getModel().setValue(paraKey, Long.parseLong(value));
                    } else
                        this.getModel().setValue(paraKey, null);
                    this.getView().setVisible(true, new String[]{paraKey});
                } else if ("I".equals(type) && control instanceof DateTimeEdit) {
                    if (value != null) {
                        this.getModel().setValue(paraKey, new Date(Long.parseLong(value)));
                    } else
                        this.getModel().setValue(paraKey, null);
                    this.getView().setVisible(true, new String[]{paraKey});
                } else if ("A".equals(type) && control instanceof MulBasedataEdit) {
                    if (value != null) {
                        // Multi-basedata values are applied only when the property reports a base
                        // entity id.
                        IDataEntityProperty property = this.getModel().getDataEntityType().findProperty(paraKey);
                        String entityType = ((MulBasedataProp) property).getBaseEntityId();
                        if (entityType != null) {
                            // An empty string or "[]" clears the field, makes it visible and skips
                            // to the next entry.
                            if (value == null || value.length() == 0 || "[]".equals(value)) {
                                this.getModel().setValue(paraKey, null);
                                this.getView().setVisible(true, new String[]{paraKey});
                                continue;
                            }
                            // Comma-separated ids become a Long array, e.g. "101,205" gives {101,
                            // 205}, which setValue takes for a multi-basedata field.
                            final Long[] idList = Arrays.stream(value.split(",")).map(Long::parseLong).toArray(Long[]::new);
                            this.getModel().setValue(paraKey, idList);
                        }
                    }
                    this.getView().setVisible(true, new String[]{paraKey});
                } else if ("E".equals(type) && control instanceof FieldEdit) {
                    if (value != null) {
                        // Any value other than "true" sets false. A null value leaves the field
                        // unchanged and hidden.
                        if ("true".equals(value)) {
                            this.getModel().setValue(paraKey, true);
                        } else {
                            this.getModel().setValue(paraKey, false);
                        }
                        this.getView().setVisible(true, new String[]{paraKey});
                    }
                }

            }
        }
    }

    /**
     * 显示flexPanel
     */
    private void visbleflex(){

        // "bomexplosion" shows "page1f", "bomintegrity" shows "page2f1" and "page2f2", and
        // "routeintegrity" shows "page3f1" and "page3f2". Each hides the others. With no "type",
        // all five are hidden. An unknown type changes nothing.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams!=null&&customParams.containsKey("type")){
            if ("bomexplosion".equals(customParams.get("type"))){
                this.getView().setVisible(true, new String[]{"page1f"});
                this.getView().setVisible(false, new String[]{"page2f1", "page2f2", "page3f1", "page3f2"});
            } else if ("bomintegrity".equals(customParams.get("type"))){
                this.getView().setVisible(true, new String[]{"page2f1", "page2f2"});
                this.getView().setVisible(false, new String[]{"page1f", "page3f1", "page3f2"});
            } else if ("routeintegrity".equals(customParams.get("type"))){
                this.getView().setVisible(true, new String[]{"page3f1", "page3f2"});
                this.getView().setVisible(false, new String[]{"page1f", "page2f1","page2f2"});
            }
        }else {
            this.getView().setVisible(false, new String[]{"page1f", "page2f1", "page3f1","page2f2","page3f2"});
        }
    }

    /**
     * 终止存在进行中的检查事件
     */
    private void afterStopExecCheck() {
        // disableSingleJob appends any failure text to error and returns whether it succeeded.
        // Each check's "checklog" is mapped to that result.
        StringBuilder error = new StringBuilder();
        DynamicObject resourceCheck = (DynamicObject) this.getModel().getValue("resourcecheck");
        DynamicObject[] DynamicObjects = BusinessDataServiceHelper.load(new Object[]{resourceCheck.getLong("id")}, EntityMetadataCache.getDataEntityType("msplan_resourcecheck"));
        Map<DynamicObject, Boolean> logs = new HashMap<>(8);
        for (DynamicObject obj : DynamicObjects) {
            Boolean bool = ResourceCheckUtils.disableSingleJob(obj, error);
            logs.put(obj.getDynamicObject("checklog"), bool);
        }
        if (logs != null && !logs.isEmpty()) {
            List<DynamicObject> logList = new ArrayList<>(logs.size());
            for (Map.Entry<DynamicObject, Boolean> entry : logs.entrySet()) {
                // Only logs whose job was disabled are set to status "D". All of them are saved in
                // one call.
                if (entry.getValue().booleanValue()) {
                    DynamicObject log = entry.getKey();
                    log.set("resourcecheckstatus", "D");
                    logList.add(log);
                }
            }
            SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        }
        // Collected errors are shown in a message box. Otherwise a success notification appears,
        // even if no log was changed.
        if (error.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("终止存在失败", "ResourceCheckListPlanJobFormPlugin_1", "mpscmm-msplan-formplugin", new Object[0]), error.toString(), MessageTypes.Default);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "ResourceCheckListPlanJobFormPlugin_2", "mpscmm-msplan-formplugin", new Object[0]));
        }
    }
}
