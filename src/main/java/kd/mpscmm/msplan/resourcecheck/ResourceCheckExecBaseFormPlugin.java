/*
 * Base list plugin for starting a resource check as a background job and handling the job form's
 * result. createJob works out the app id and builds a realtime JobInfo that runs
 * ExecResourceCheckTask with the bill, page, tag, source map, check ids and organization as
 * parameters. It then stores the new job id on the resource checks and dispatches the job with a
 * close callback named after the operation. handleTaskCallBack reads the serialized TaskInfo from
 * that callback's return data and, once the task has ended, shows its message. On success it also
 * refreshes the list and can open the SQL result grid for one resource check.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

public class ResourceCheckExecBaseFormPlugin  extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ResourceCheckListFormPlugin.class);
    /**
     * Control key of the bill list, used both to read the selection and to refresh after a
     * successful job; subclasses can point it at another list through setBillListAp.
     */
    private String billListAp = "billlistap";
    public static final String APPPARAM = "mpscmm-msplan-formplugin";
    

    public ResourceCheckExecBaseFormPlugin() {
        super();
    }

    public String getBillListAp() {
        return billListAp;
    }
    public void setBillListAp(String billlistAp) {
        billListAp = billlistAp;
    }

    /**
     * Returns the primary keys of the rows selected in the list named by billListAp.
     */
    public Object[] getSelectIdValues(){
        BillList billList = ((BillList) getView().getControl(getBillListAp()));
        ListSelectedRowCollection selects = billList.getSelectedRows();
        return selects.getPrimaryKeyValues();
    }

    /**
     * @param allResourceCheckIdSet 所有 需要的校验规则的Id
     */
    public void createJob(Long tagId, Set<Long> allResourceCheckIdSet, String operateKey, Map<Long, Set<Long>> srcMap) {
    	// Passes 0L as the organization, which goes into the job parameters as "useOrg".
    	createJob(tagId, allResourceCheckIdSet, operateKey, srcMap, 0L);
	}
    
	public void createJob(Long tagId, Set<Long> allResourceCheckIdSet, String operateKey, Map<Long, Set<Long>> srcMap, long useOrg) {
        try {
        	
        	// The cast assumes this plugin is running on a ListView.
        	String formNum = ((ListView)getView()).getBillFormId();
            
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            
            // The app id comes from the show parameter if it is set, otherwise from the app that
            // owns the form number, and otherwise falls back to "msplan"; it is only used as a job
            // parameter, since the JobInfo itself is given "msplan".
            String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? appIdByFormNum : getView().getFormShowParameter().getAppId();
            
            appId = StringUtils.isEmpty(appId) ? "msplan" : appId;
            
            JobInfo jobInfo = new JobInfo();
            
            //设置开始执行后台任务时的操作语言
            jobInfo.setRunByLang(Lang.get());
            //设置应用ID
            jobInfo.setAppId("msplan");
            // 设置任务类型
            jobInfo.setJobType(JobType.REALTIME);
            
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            //设置任务名字
            jobInfo.setName("msplan-resourcecheck-task-job");
            
            // A fresh random id is generated for each dispatch, and the same id is stored on the
            // resource checks below.
            String jobId = UUID.randomUUID().toString();
            
            jobInfo.setId(jobId);
            //设置ExecuteTask实现类完整的名字
            jobInfo.setTaskClassname("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask");
	        
            Map<String, Object> params = new HashMap<>(16);
	        //保存应用ID
            params.put("appId", appId);
            //保存单据formNum
            params.put("formNum", formNum);
            //保存页面ID
            params.put("pageId", getPageCache().getPageId());
            params.put("tagid", tagId);
            
            params.put("srcmap", srcMap);
            
            // The id set is passed as its toString form, e.g. ids 1 and 2 give "[1, 2]", so the
            // task has to parse that text.
            params.put("resourcecheckids", allResourceCheckIdSet.toString());
            
            params.put("useOrg", useOrg);
	        jobInfo.setParams(params);
	        
	        // The operation key becomes the action id of the close callback, so the subclass can
	        // tell which operation's job has finished.
	        CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
	        // 任务信息
	        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
	        //任务执行UI标题
	        jobFormInfo.setCaption(ResManager.loadKDString("资源检查异步任务的执行", "ResourceCheckExecBaseFormPlugin_01", APPPARAM, new Object[0]));
	        //设置关闭回调事件
	        jobFormInfo.setCloseCallBack(closeCallBack);
	        //是否支持后台运行
	        jobFormInfo.setCanBackground(true);
	        //是否支持停止任务操作，
	        jobFormInfo.setCanStop(true);
	        //设置用于响应 停止任务按钮点击事件的任务类
	        jobFormInfo.setClickClassName("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckClickTask");
	        
	        // The job id is written to the resource checks before the job is dispatched, so it is
	        // already stored when the task starts.
	        ResourceCheckUtils.updateResourceCheckJobId(allResourceCheckIdSet, jobId);
         // 调用JobForm的dispatch 方法，分配一个任务
            JobForm.dispatch(jobFormInfo, getView());

        } catch (Exception e1) {
        	// Any failure while building or dispatching the job is logged and rethrown as a
        	// business exception with code "0" and the original message.
        	logger.warn("ResourceCheckListFormPlugin.execcheck error", e1);
            throw new KDBizException(new ErrorCode("0",e1.getMessage()));
        }
    }
	
	
    public void handleTaskCallBack(Object returnData){
    	
    	// 0L means no SQL result grid is shown after a successful job.
    	handleTaskCallBack(returnData, 0L);
    	
    }
    
    public void handleTaskCallBack(Object returnData, Long showSQlResultRcId){
    	try {
            if(returnData instanceof Map){
                Map<String,Object> result = (Map<String, Object>) returnData;
                if(result.containsKey("taskinfo")){
                    // 获取
                    String taskInfoStr = (String) result.get("taskinfo");
                    // A blank taskinfo is ignored, and tasks that have not ended produce no
                    // message either.
                    if(StringUtils.isBlank(taskInfoStr)) {
                    	return;
                    }
                    // 反序列化
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);

                    if(taskInfo.isTaskEnd()){
                        String data = taskInfo.getData();
                        Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                        IFormView view = this.getView();
                        String msg = String.valueOf(dataMap.get("msg"));
                        // String.valueOf turns a missing key into the text "null", which falls
                        // through to the default branch and shows nothing.
                        String msgType = String.valueOf(dataMap.get("msgType"));
                        switch (msgType){
                            case "errorNotice":
                                view.showErrorNotification(msg);
                                break;
                            case "showMess":
                                view.showMessage(msg);
                                break;
                            case "successNotice":
                            	// showTime must be an Integer in the task data, otherwise the cast
                            	// fails and the error is only logged below.
                            	Integer showTime = (Integer) dataMap.get("showTime");
                            	view.showSuccessNotification(msg,showTime);
                            	
            					BillList billList = ((BillList) getView().getControl(getBillListAp()));
            					billList.refresh();
            					// The grid is only considered after the list has been refreshed,
            					// and only on the success path.
            					showResourceCheckSqlResult(showSQlResultRcId);
                            	break;
                            default:
                            	break;
                        }
                    }
                }
            }
        } catch (Exception e1) {
        	// Unlike createJob, errors here are only logged and never reach the user.
        	logger.warn("ResourceCheckExecBaseFormPlugin.handleTaskCallBack error", e1);
        }
    }
    
    /**
     * 如果检查结果包含异常数据的，执行SQL语句，查看规则的执行情况
     * @param rcId
     */
    public void showResourceCheckSqlResult(Long rcId) {
    	// A null or 0 id means the caller did not ask for the grid.
    	if(rcId == null || rcId.equals(0L)) {
    		return;
    	}
    	
    	DynamicObject resourceCheck = BusinessDataServiceHelper.loadSingle(rcId, "msplan_resourcecheck");
    	
    	String result = resourceCheck.getString("lastcheckresult");
    	String errorTip = ResManager.loadKDString("异常数据：", "ResourceCheckExecBaseFormPlugin_02", APPPARAM, new Object[0]);
    	// The grid is opened only when the stored last check result contains the localized
    	// error-data marker text.
    	if(!result.contains(errorTip)) {
    		return;
    	}
		
		SqlDirectShowGridPlugin.showSQLResultGrid(this, getView(), resourceCheck);
	
	}
    
    
}
