/*
 * List plugin for resource check logs: it stops the checks behind the selected logs, filters rows
 * by application and sets the caption of opened logs. After the "stopexeccheck" operation, the
 * selected log ids lead to their resource check records. Each record's job is disabled through
 * ResourceCheckUtils.disableSingleJob, which writes failures into one shared StringBuilder. Logs
 * whose job stopped get status "D" and are saved, then a message is shown and the list reloads.
 * setFilter limits rows to the current app unless the list was opened with isShowAll "true".
 * beforeShowBill swaps in a caption passed by the opener.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查日志列表插件
 */
public class ResourceCheckLogListFormPlugin extends ResourceCheckExecBaseFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only the stop operation gets post-processing, and it runs after the base class has
        // handled the event.
        if ("stopexeccheck".equals(operateKey)) {
            afterStopExecCheck();
        }
    }

    /**
     * 终止执行的按钮后处理
     */
    private void afterStopExecCheck() {
        // disableSingleJob appends failure text here for every record, so a non-empty buffer at
        // the end selects the partial-failure message.
        StringBuilder error = new StringBuilder();
        Object[] selectedIds = getSelectIdValues();
        if (selectedIds == null || selectedIds.length == 0) {
            return;
        }
        // The selected ids are log ids, so the query reads only each log's resourcecheck
        // reference.
        QFilter qFilter = new QFilter("id", "in", selectedIds);
        DynamicObjectCollection resourceCheckColl = QueryServiceHelper.query("msplan_resourcechecklog", "resourcecheck",
                new QFilter[] {qFilter});
        if (resourceCheckColl == null || resourceCheckColl.isEmpty()) {
            return;
        }
        // Each selected log maps to one referenced check id; for example, two logs pointing at
        // checks A and B give {A, B}.
        Object[] resourceCheckIds = new Object[resourceCheckColl.size()];
        for (int i = 0; i < resourceCheckColl.size(); i++) {
            resourceCheckIds[i] = resourceCheckColl.get(i).get("resourcecheck");
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(resourceCheckIds,
            EntityMetadataCache.getDataEntityType("msplan_resourcecheck"));
        // The map is keyed by each check's checklog object, and the value is the result
        // disableSingleJob returned for that check.
        Map<DynamicObject, Boolean> logs = new HashMap<>(8);
        for (DynamicObject obj : dynamicObjects) {
            Boolean bool = ResourceCheckUtils.disableSingleJob(obj, error);
            logs.put(obj.getDynamicObject("checklog"), bool);
        }
        if (logs == null || logs.isEmpty()) {
            return;
        }
        List<DynamicObject> logList = new ArrayList<>(logs.size());
        for (Map.Entry<DynamicObject, Boolean> entry : logs.entrySet()) {
            // Only logs whose job was disabled (true) are marked "D" and saved; logs that failed
            // keep their status and are left out of the save.
            if (entry.getValue()) {
                DynamicObject log = entry.getKey();
                log.set("resourcecheckstatus", "D");
                logList.add(log);
            }
        }
        // If no job stopped, an empty array is saved, and the error buffer then drives the
        // message.
        SaveServiceHelper.save(logList.toArray(new DynamicObject[] {}));
        if (error.length() > 0) {
            getView().showMessage(
                ResManager.loadKDString("终止存在失败", "ResourceCheckListPlanJobFormPlugin_1",
                    "mpscmm-msplan-formplugin"),
                error.toString(), MessageTypes.Default);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("终止成功。",
                "ResourceCheckListPlanJobFormPlugin_2", "mpscmm-msplan-formplugin"));
        }
        // The list is refreshed so the new "D" status shows without a manual reload.
        BillList billList = this.getView().getControl(getBillListAp());
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams =
            this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        // The custom param is compared as the string "true"; any other value applies the app
        // filter.
        if ("true".equals(customParams.get("isShowAll"))) {
            return;
        }
        // 只显示属于当前应用或未指定应用的检查日志
        String showMode = this.getView().getFormShowParameter().getAppId();
        // The filter is (fieldappid = appId OR appid.number = appId) OR (fieldappid empty AND
        // appid empty).
        QFilter qFilter = new QFilter("resourcecheck.fieldappid", "=", showMode);
        qFilter.or("resourcecheck.appid.number", "=", showMode);
        QFilter qFilter1 = new QFilter("resourcecheck.fieldappid", "=", "");
        qFilter1.and("resourcecheck.appid", "=", "");
        qFilter.or(qFilter1);
        // It is appended after super.setFilter has added its own filters.
        e.getQFilters().add(qFilter);

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillOperationStatus billOperationStatus = e.getParameter().getBillStatus();
        // The caption is replaced only when a bill status is present, the target form is
        // msplan_resourcechecklog and the list was opened with a formcaption custom param.
        if (null != billOperationStatus) {
            String formcaption = (String)this.getView().getFormShowParameter().getCustomParams().get("formcaption");
            String formId = e.getParameter().getFormId();
            if (formcaption != null && "msplan_resourcechecklog".equals(formId)) {
                e.getParameter().setCaption(formcaption);
            }
        }
    }
}
