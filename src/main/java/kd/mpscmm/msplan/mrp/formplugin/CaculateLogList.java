/*
 * Narrows and refreshes a list of calculation logs shared by plan apps. setFilter adds filters by
 * how the list is opened: as the F7 lookup it hides logs with clear status B and simulation runs
 * unless noclearstatus is passed, and per app id and bill form it limits logs to one plan program
 * entity. The list reloads after the stop operation and when an opened bill closes.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 共用运算日志列表
 * 
 *
 */
public class CaculateLogList extends AbstractListPlugin
{
	
	private static final String STOP = "stop";
	
	
	private static final  String CLEARSTATUS = "clearstatus";
	
	
	private static final  String OPERATMODEKEY = "operatmodekey";
	
	/**
	 * 计划方案实体
	 */
	private static final  String PLANGRAMENTITY = "plangramentity";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e)
	{
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if(StringUtils.equalsIgnoreCase(key,CaculateLogList.STOP))
		{
			// Refreshing after stop makes the stopped log's new state visible without a manual
			// reload.
			this.getView().invokeOperation("refresh");
		}
	}
	
	/**
	 * 设置过滤条件
	 * 
	 */
	@Override
	public void setFilter(SetFilterEvent e)
	{
		super.setFilter(e);
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		 // Only list-type show parameters get these filters; other views keep the default filter.
		 if (formShowParameter instanceof ListShowParameter) { 
			 ListShowParameter listShowParameter = (ListShowParameter) formShowParameter; 
			 String formId=listShowParameter.getFormId();
			 if("bos_listf7".equals(formId)) {
				 if( listShowParameter.getCustomParam("noclearstatus") ==null) {
					 // 未传noclearstatus参数时，过滤清理状态为B及模拟运算的日志
					 e.addCustomQFilter(new QFilter(CaculateLogList.CLEARSTATUS, "!=", 'B'));
					 e.addCustomQFilter(new QFilter(CaculateLogList.OPERATMODEKEY,"!=","mrp_simulation"));
				 }
				 
			 }
			
			 // In mps, order-pool run logs use mps_orderpoolrunplan, mps_plancaculate_log gets no
			 // entity filter and any other form uses mps_proplanschdef; in mrp only the two named
			 // forms are filtered, and other apps get none.
			 String appID = this.getView().getFormShowParameter().getAppId();
			 //MPS
			 if("mps".equals(appID)) {
				
				 if("mps_orderpool_runlog".equals(listShowParameter.getBillFormId())) {
					 e.addCustomQFilter(new QFilter(CaculateLogList.PLANGRAMENTITY, "=", "mps_orderpoolrunplan"));
				 }else if(!"mps_plancaculate_log".equals(listShowParameter.getBillFormId())) {
					 e.addCustomQFilter(new QFilter(CaculateLogList.PLANGRAMENTITY, "=", "mps_proplanschdef"));
				 }
				
			 }
			 // MRP
			 else if("mrp".equals(appID)) {
				 if("mrp_caculate_log".equals(listShowParameter.getBillFormId())) {
					 e.addCustomQFilter(new QFilter(CaculateLogList.PLANGRAMENTITY, "=", "mrp_planprogram"));
				 }else if("mrp_cps_calc_log".equals(listShowParameter.getBillFormId())) {
					 e.addCustomQFilter(new QFilter(CaculateLogList.PLANGRAMENTITY, "=", "mrp_cps_planpro"));
				 }
			 }
			
			
		 } 
		
	}
	public void billClosedCallBack(BillClosedCallBackEvent e) {
		this.getView().invokeOperation("refresh");
	}

}
