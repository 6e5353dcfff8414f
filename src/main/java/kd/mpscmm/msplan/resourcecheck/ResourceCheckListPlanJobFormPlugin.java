/*
 * List plugin for scheduled resource checks that acts on publish, unpublish, stop and
 * early-warning operations. beforeDoOperation blocks publishing when more than one row is
 * selected. After a successful publish it opens the calculation-setting form modally, and that
 * form's close callback saves the setting and runs the job. afterDoOperation passes each other
 * successful operation to its own handler, which stops jobs, unpublishes a plan or opens the
 * early-warning setup. beforeShowBill replaces the title of resource-check bill forms with the
 * "formcaption" custom parameter.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.CalSetingJobUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckJobUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;

public class ResourceCheckListPlanJobFormPlugin extends AbstractListPlugin {
    private static final String ENTITY = "msplan_resourcecheck";
    private static final String C_BILLLISTAP = "billlistap";
    private static final String STOPEXECCHECK = "stopexeccheck";
    private static final String MSPLAN_CALSETTING = "msplan_calsetting";
    private static final String PUBLISH = "publish";
    private static final String STATUS = "status";	
    private static final String UNPUBLISH = "unpublish";
    private static final String EARLYWARN = "earlywarn";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate =(FormOperate)e.getSource();
        String operKey = operate.getOperateKey();
        ListSelectedRowCollection selection = e.getListSelectedData().getBillListSelectedRowCollection();
        switch (operKey) {
            case PUBLISH :
            	//发布  只允许选中1条数据
            	if(selection.size() > 1 ) {
            		this.getView().showErrorNotification(ResManager.loadKDString("请只选中1条需要运行的数据。", "ResourceCheckListPlanJobFormPlugin_6",
                            "mpscmm-msplan-formplugin", new Object[0]));
    	            e.setCancel(true);
            	}
            	break;
            default:
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    	BillOperationStatus billOperationStatus = e.getParameter().getBillStatus();
        // The caption is only replaced when a bill status is set, the caller passed "formcaption",
        // and the bill being opened is a resource check.
        if (null != billOperationStatus) {
        	// 动态表单标题
			String formcaption = (String) this.getView().getFormShowParameter().getCustomParams().get("formcaption");
            String formId = e.getParameter().getFormId();
            if(null != formcaption && ENTITY.equals(formId)) {
      		  e.getParameter().setCaption(formcaption);
                
            }
        }
    }	


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // A null operation result counts as failure, so no follow-up handler runs.
        boolean isSuccess = (result != null && result.isSuccess() ? Boolean.TRUE : Boolean.FALSE);	
        BillList billList = (BillList)getView().getControl(C_BILLLISTAP);
        // The selection is read after the operation has run, and each handler works on those rows.
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (isSuccess && STOPEXECCHECK.equals(key)) {
            //终止
            afterStopExecCheck(e, selects);
        } else if(isSuccess && PUBLISH.equals(key)) {
        	//发布
        	afterDoPublish(e, selects);
        }  else if(isSuccess && UNPUBLISH.equals(key)) {
        	//取消发布
        	afterDoUnPublish(e, selects);
        } else if(isSuccess && EARLYWARN.equals(key)) {
        	afterDoEarlyWarn(e, selects);
        }
    }

	private void afterDoEarlyWarn(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
		// The filter matches early-warning schemes that belong to the msplan app and use
		// msplan_resourcecheck as their data source.
		QFilter qFilter = new QFilter("biz_app_id.number", "=", "msplan");
	    qFilter.and("data_source","=","msplan_resourcecheck");
		Boolean isEarlyWarn =  QueryServiceHelper.exists("warn_earlywarn",new QFilter[]{qFilter});
		// If any such scheme exists, their list is opened; otherwise a new early-warning form
		// opens instead.
		if(isEarlyWarn) {			
			ResourceCheckParaUtils.showListParameter("warn_earlywarn", this.getView(),"bos_treelist", qFilter);
		}  else {
			 ResourceCheckParaUtils.showFormParameter("msplan_earlywarn_new", this.getView());
		}
	}

	 @Override
        public void closedCallBack(ClosedCallBackEvent c) {
    		// Only the "publish" callback is handled, which is the action id set in
    		// afterDoPublish.
    		if ("publish".equals(c.getActionId())) {
    			 final Map<String, Object> csettings = (Map<String, Object>) c.getReturnData();
    		    if (null == csettings || csettings.isEmpty()) {
    	            return;
    	        }
    	        // The returned map must hold an Integer under "op"; only 0 leads to a save, and
    	        // any other value is ignored.
    	        final Integer action = (Integer) csettings.get("op");
    			 switch (action) {
    	            case 0:
    	                getPageCache().put("op", "save");
    	                save(csettings);
    	                break;
    	            default:
    	                break;
    			 }
    		}

        }
	 
	 private void save(Map<String, Object> csetting) {
		 //单子选中  只能选择1条进行编辑
	        DynamicObject[] selectedData = CalSetingUtils.selectedData(getView());
	        // The refresh and success notice run once per selected object, inside the loop.
	        for(DynamicObject obj : selectedData) {
	        	 ResourceCheckJobUtils.saveAndRun(obj, csetting);
	        	 getView().invokeOperation("refresh");
	        	 getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "SchedulePlanListPlugin_4",
		                "mpscmm-msplan-formplugin", new Object[0]));
	        }
		
		
	}

	private void afterDoPublish(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
		 
		 // The publish form is opened for the first selected row only, which matches the
		 // single-row check in beforeDoOperation.
		 DynamicObject obj = BusinessDataServiceHelper.loadSingle(selects.get(0).getPrimaryKeyValue(), ENTITY);
		 Map<String, Object> para = new HashMap<>();
		 para.put("formId", MSPLAN_CALSETTING);
		 para.put("entity", ENTITY);
		 para.put("id", obj.getPkValue());
		 // The record's id and current status are passed so the setting form can link back to the
		 // resource check.
		 para.put("bstatus", obj.getString(STATUS));
		 FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		 showParameter.setCloseCallBack(new CloseCallBack(this, "publish"));
		 showParameter.getOpenStyle().setShowType(ShowType.Modal);
		 this.getView().showForm(showParameter);
	}

	/**
     * 终止
     */
    private void afterStopExecCheck(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
        StringBuilder error = new StringBuilder();
        Object[] ids = new Object[selects.size()];
        ListSelectedRow row = null;
        // Primary keys are copied into an array so that all selected resource checks load in one
        // call.
        for(int i = 0; i < selects.size(); i++){
            row = selects.get(i);
            ids[i] = row.getPrimaryKeyValue();
        }
        // 查询资源检查实体
        DynamicObject[] DynamicObjects = BusinessDataServiceHelper.load(ids, 
        		EntityMetadataCache.getDataEntityType(ENTITY));
        Map<DynamicObject, Boolean> logs = new HashMap<>(8);
        for(DynamicObject obj : DynamicObjects){
            // 终止定时计划任务
            Boolean bool = ResourceCheckUtils.disableSingleJob(obj,error);
            // The check log is keyed to whether its job was disabled, so only successful stops
            // update the log.
            logs.put(obj.getDynamicObject("checklog"), bool);
        }
        if(logs != null && !logs.isEmpty()) {
        	List<DynamicObject> logList = new ArrayList<>(logs.size());
            for(Map.Entry<DynamicObject, Boolean> entry : logs.entrySet()){
            	if(entry.getValue()) {
            		DynamicObject log = entry.getKey();
            		// Logs of stopped jobs get resourcecheckstatus "D" and are saved together in
            		// one call.
            		log.set("resourcecheckstatus", "D");
            		logList.add(log);
            	}
            }
            SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        }
        
        // The list is refreshed whatever the outcome; a non-empty error text then gives a summary
        // message with the details, and otherwise a success notice.
        this.getView().invokeOperation("refresh");
        if(error.length() > 0){
            //错误信息弹出提示
            this.getView().showMessage(ResManager.loadKDString("终止存在失败", "ResourceCheckListPlanJobFormPlugin_1",
                    "mpscmm-msplan-formplugin", new Object[0]),error.toString(), MessageTypes.Default);
        }else{
        	this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "ResourceCheckListPlanJobFormPlugin_2",
                    "mpscmm-msplan-formplugin", new Object[0]));
        }
    }
    
    private void afterDoUnPublish(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
    	// Only the first selected row is unpublished.
    	ListSelectedRow  row = selects.get(0);
    	DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), ENTITY);
    	// A record that is not published is left unchanged and the list is not refreshed.
    	if(obj.getBoolean("ispublished")) {
    		obj.set("ispublished", Boolean.FALSE);
    		 // The published flag is cleared and the job is unreleased before the record is
    		 // updated, so the stored flag matches the job's state.
    		 CalSetingJobUtils.unrelease(obj);
    		 SaveServiceHelper.update(obj);
    		 this.getView().invokeOperation("refresh");
    	}
    }

}
