/*
 * Bill plugin for a data source configuration. A new bill takes its cgnumber from the opener's
 * dataconfig parameter. The chosen billfieldtransfer decides which entity's fields the filter grid
 * offers, and its F7 list is limited by cgnumber. On save, submit or audit the grid's condition is
 * serialized to JSON in filter_tag, sourcetype is set from the app id and, except on the
 * right-hand config page, status becomes "C". afterBindData enables the grid and restores the
 * saved condition from that JSON.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;

import org.apache.log4j.Logger;

/**
 * 标准数据配置
 */
public class ResouceDataPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	protected static final String SOURCETYPE = "sourcetype";
	protected static final String DATA_CONFIG = "dataconfig";
	protected static final String CGNUMBER = "cgnumber";
	protected static final String TRANSFER = "billfieldtransfer";
	protected static final String STATUS = "status";
	protected static final String FILTERGRIDAP = "filtergridap";
	protected static final String FILTER = "filter_tag";
	protected static final String DESTBILL = "destbill";
	protected static final String BILLFIELD_TRANSFER = "billfieldtransfer";
	
	private static final Logger logger = Logger.getLogger(ResouceDataPlugin.class);
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what makes beforeF7Select run for the billfieldtransfer field.
        BasedataEdit billtransfer = this.getControl(BILLFIELD_TRANSFER);
        billtransfer.addBeforeF7SelectListener(this);
    }

	/**
	 * 根据来源单赋值
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// When the parameter is blank, cgnumber stays empty and beforeF7Select then adds no
		// filter.
		String dataId = (String) this.getView().getFormShowParameter().getCustomParam(DATA_CONFIG);
		if (StringUtils.isNotBlank(dataId)) {
			this.getModel().setValue(CGNUMBER, dataId);
		}
	}

	/**
	 * 加载数据包后，过滤设置
	 * 设置字段的enable属性
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		//设置字段的enable属性
		DynamicObject bill = (DynamicObject) this.getModel().getValue(BILLFIELD_TRANSFER);
		if(bill!=null){
			this.getView().setEnable(Boolean.TRUE, new String[]{FILTERGRIDAP});
			// The entity number of the transfer's source bill sets which fields the grid offers.
			String number = bill.getString("srcbill.number");
			setFilterByDestBillType(number);
		}else{
			this.getView().setEnable(Boolean.FALSE, new String[]{FILTERGRIDAP});
		}
		
		//过滤值回显
		String billfilterstr = (String) this.getModel().getDataEntity().get(FILTER);
		if (StringUtils.isNotBlank(billfilterstr)) {
			// The JSON written by beforeSave is turned back into a condition and shown in the
			// grid.
			FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(billfilterstr,FilterCondition.class);
			FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
			filterGrid.SetValue(filterCondition);
		}
			
		String pageId = this.getView().getFormShowParameter().getFormId();
		if ("mrp_resource_dataconf_rgt".equals(pageId)) {
			return;
		}
	}

	/**
	 * 保存数据，设置数据状态
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof Audit || e.getSource() instanceof Submit || e.getSource() instanceof Save) {
			// 审核、提交、保存时
			String param = this.getView().getFormShowParameter().getAppId();
			if (null != param && !"".equals(param)) {
				this.getModel().setValue(SOURCETYPE, param);
			} else {
				this.getModel().setValue(SOURCETYPE, "mrp");
			}

			// 右侧配置页面只保存过滤条件，不修改数据状态
			String pageId = this.getView().getFormShowParameter().getFormId();
			// The early return also skips the submit pre-save step below.
			if ("mrp_resource_dataconf_rgt".equals(pageId)) {
				beforeSave(e);
				return;
			}
			
			beforeSave(e);
			//保存数据状态
			this.getModel().setValue(STATUS, "C");
		}
		
		// A submit with unsaved changes first runs save; if that save fails, the submit is
		// cancelled.
		if(e.getSource() instanceof Submit) {
			//同步提交时先完成数据保存
			if(getModel().getDataChanged()) {
				OperationResult re = this.getView().invokeOperation("save");
				if (!re.isSuccess()) {// 保存不成功
					e.setCancel(true);
					return;
				}
			}
			
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// After save-and-new, the grid's fields are reset from mrp_resource_dataconfig and its
		// condition is cleared.
		if(e.getSource() instanceof SaveAndNew) {
			//重新设置单据类型过滤
			setFilterByDestBillType("mrp_resource_dataconfig");
			
			//清空过滤条件
			FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
			filterGrid.SetValue(new FilterCondition());
		}
	}
	
	/**
	 * 保存
	 * @param e
	 */
	protected void beforeSave(BeforeDoOperationEventArgs e) {
		//保存过滤条件
		String number="";
		if (this.getModel().getValue("number")!=null) {
			number = (String) this.getModel().getValue("number");
		}
		logger.info("数据源配置"+number+"开始进行过滤条件的值保存");
		FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
		logger.info("数据源配置"+number+"需要保存的过滤条件的JSON字符串的值为:"+filterString);
		this.getModel().setValue(FILTER, filterString);
	}
	
	/**
	 * 监听过滤条件的设置
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if(BILLFIELD_TRANSFER.equals(key)){
			//清空过滤条件
			FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
			// A condition built on the previous bill's fields is cleared before the new bill's
			// fields are set.
			filterGrid.SetValue(new FilterCondition());
			
			DynamicObject bill = (DynamicObject) this.getModel().getValue(BILLFIELD_TRANSFER);
			if(bill!=null){
				//设置enable属性
				this.getView().setEnable(Boolean.TRUE, new String[]{FILTERGRIDAP});
				
				//设置需要过滤的字段
				String number = bill.getString("srcbill.number");
				setFilterByDestBillType(number);
			}else{
				//如果生成的单据类型为空，则禁用过滤条件
				this.getView().setEnable(Boolean.FALSE, new String[]{FILTERGRIDAP});
			}
			// Refreshes the grid after its enabled state and columns change.
			this.getView().updateView(FILTERGRIDAP);
		}
	}
	
	/**
	 * 设置需要进行过滤的字段
	 * @param number
	 */
	protected void setFilterByDestBillType(String number){
		// A null number leaves the grid's entity and columns unchanged.
		if(number!=null){
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
			MrpEntityTypeUtil helper = new MrpEntityTypeUtil();
			// 获取实体字段
			List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType);
			//设置需要进行过滤的字段
			FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
			filterGrid.setEntityNumber(mainEntityType.getName());
			filterGrid.setFilterColumns(cols);
			this.getView().updateView(FILTERGRIDAP);
		}
		
	}

	/**
	 * F7的过滤条件设置
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
        if (BILLFIELD_TRANSFER.equals(key)){
        	if(this.getModel().getValue(CGNUMBER)!=null) {
        		DynamicObject dest = (DynamicObject) this.getModel().getValue(CGNUMBER);
                // Only transfers whose destbill is cgnumber's business entity are listed, and only
                // if they share cgnumber's creating org or have ctrlstrategy '5'; i.e. destbill =
                // X AND (createorg = Y OR ctrlstrategy = '5').
                QFilter qfFilter = new QFilter(DESTBILL, "=", dest.get( "businessentity.id"));
                //过滤条件：加上组织或者所有组织
                QFilter orgfFilter = new QFilter("createorg.id", "=", dest.get( "createorg.id"));
                QFilter ctrlfFilter = new QFilter("ctrlstrategy", "=", '5');
                QFilter orgOrCtrl = orgfFilter.or(ctrlfFilter);
                QFilter qfAndOrg = qfFilter.and(orgOrCtrl);
                ListShowParameter indexParameter = (ListShowParameter)e.getFormShowParameter();
                // With cgnumber empty, this branch is skipped and the F7 list gets no extra
                // filter.
                indexParameter.getListFilterParameter().setFilter(qfAndOrg);
        	}
        }
	}

}
