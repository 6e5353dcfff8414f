/*
 * Drives the material-to-plan-scope relation form. It defaults the creating org from the parent
 * page cache and clears dependent fields when an upstream field changes. It checks a chosen
 * material against audited, enabled material plan records of the creating org, and it narrows F7
 * lookups for the fields registered in registerListener. propertyChanged and confirmCallBack share
 * the page-cache keys oldMaterial and newMaterial, which hold the previous and current material
 * ids so that Cancel in the confirm box can restore the old material. Imports are refused while
 * the plan-scope parameter is off.
 */
package kd.mpscmm.msplan.formplugin.planscope;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.msplan.business.helper.PlanOperatorGroupHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

/**
 * 物料与计划范围关系表
 */
public class MatPlanScopRelaPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Key of the plan-type field and keys of the fields whose must-input flag propertyChanged
	 * toggles from it.
	 */
	private static final String PLANTYPE = "plantype";
	private static final String REORDER = "reorder";
	private static final String ECOBATCH = "ecobatch";
	private static final String MAX = "max";
	private static final String MIN = "min";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The parent page stores the creating org id as a string under createOrg. A missing parent
		// or a blank value leaves createorg as it was defaulted.
		IFormView parentView = this.getView().getParentView();
		if(parentView != null) {
			String createOrg = parentView.getPageCache().get("createOrg");
			if (StringUtils.isNotBlank(createOrg)) {
				//设置组织
				this.getModel().setValue("createorg", Long.parseLong(createOrg));
			}
		}
	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		// Each listed lookup field routes its F7 event to beforeF7Select. Without this
		// registration none of the lookup filters below apply.
		BasedataEdit fieldEdit = (BasedataEdit)this.getView().getControl("operator");
		fieldEdit.addBeforeF7SelectListener(this);

		BasedataEdit fieldEdit1 = (BasedataEdit)this.getView().getControl("supplier_warehouse");
		fieldEdit1.addBeforeF7SelectListener(this);

		BasedataEdit fieldEdit2 = (BasedataEdit)this.getView().getControl("supplier_shipping");
		fieldEdit2.addBeforeF7SelectListener(this);

		BasedataEdit fieldEdit3 = (BasedataEdit)this.getView().getControl("in_storage_warehouse");
		fieldEdit3.addBeforeF7SelectListener(this);

		BasedataEdit fieldEdit4 = (BasedataEdit)this.getView().getControl("in_storage_shipping");
		fieldEdit4.addBeforeF7SelectListener(this);

		BasedataEdit fieldEdit6 = (BasedataEdit)this.getView().getControl("material");
		fieldEdit6.addBeforeF7SelectListener(this);

		BasedataEdit fieldEdit7 = (BasedataEdit)this.getView().getControl("supplier_org");
		fieldEdit7.addBeforeF7SelectListener(this);

		BasedataEdit fieldEdit8 = (BasedataEdit)this.getView().getControl("planscope");
		fieldEdit8.addBeforeF7SelectListener(this);

		BasedataEdit fieldEdit9 = (BasedataEdit)this.getView().getControl("supplynetwork");
		fieldEdit9.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged (PropertyChangedArgs e){
		super.propertyChanged(e);
		String name = e.getProperty().getName();

		// Changing the plan scope invalidates the inbound org, warehouse and location, because the
		// inbound warehouse lookup is filtered by plan scope.
		if ("planscope".equals(name)) {
			// 设置入库组织为空
			this.getModel().setValue("in_storage_org", null);
			// 设置入库仓库值为空
			this.getModel().setValue("in_storage_warehouse", null);
			// 设置入库位置值为空
			this.getModel().setValue("in_storage_shipping", null);
		}

		// Supplier warehouses are looked up by supplier org, and supplier locations by supplier
		// warehouse, so both are cleared when the org changes.
		if ("supplier_org".equals(name)) {
			// 设置供货仓库为空
			this.getModel().setValue("supplier_warehouse", null);
			// 设置供货位置值为空
			this.getModel().setValue("supplier_shipping", null);
		}

		// The inbound org is derived from the warehouse further below, and inbound locations are
		// filtered by the warehouse, so both are reset first.
		if ("in_storage_warehouse".equals(name)) {
			// 设置入库组织为空
			this.getModel().setValue("in_storage_org", null);
			// 设置入库位置值为空
			this.getModel().setValue("in_storage_shipping", null);
		}

		//供货仓库修改时清空供货位置
		if ("supplier_warehouse".equals(name)) {
			//供货位置清空
			this.getModel().setValue("supplier_shipping", null);
		}

		// The page cache holds material ids as strings. On the first material change oldMaterial
		// is still null, so the early return below is skipped.
		DynamicObject value1 = (DynamicObject) this.getModel().getValue("material");
		String newMaterial = this.getPageCache().get("newMaterial");
		String oldMaterial = this.getPageCache().get("oldMaterial");

		//物料编码字段只能录入创建组织下已审核、可用的物料计划信息中的物料
		if (value1 != null && "material".equals(name)){
			String material1 = String.valueOf(value1.getLong("id"));
			// Returns when the current material id equals the cached newMaterial, or when the
			// cached old and new ids are equal. Example: material changes from 100 to 200, so the
			// cache holds old=100 and new=200. A Cancel then swaps them to old=200 and new=100 and
			// sets material back to 100. On that re-entry "100" equals newMaterial and processing
			// stops.
			if (oldMaterial != null && (Objects.equals(material1, newMaterial) || (oldMaterial.equals(newMaterial)))){
				return;
			}

			ChangeData[] changeSet = e.getChangeSet();
			String oldValueMasterid="";
			String newValueMasterid="";

			for (ChangeData changeData:changeSet){
				DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
				DynamicObject newValue = (DynamicObject) changeData.getNewValue();
				changeData.getDataEntity();

				// An old and new value that print the same are treated as no change, and the whole
				// handler stops.
				if (oldValue != null && newValue != null && (newValue.toString()).equalsIgnoreCase(oldValue.toString())){
					return;
				}
				// Remember the previous and new material ids so that confirmCallBack can restore
				// the previous one on Cancel. oldValueMasterid stays empty when there was no
				// previous material.
				if (oldValue == null){
					this.getPageCache().put("oldMaterial", null);
				}else {
					oldValueMasterid = String.valueOf(oldValue.getLong("id"));
					this.getPageCache().put("oldMaterial", oldValueMasterid);
				}

				if (newValue == null){
					this.getPageCache().put("newMaterial", null);
				}else {
					newValueMasterid = String.valueOf(newValue.getLong("id"));
					this.getPageCache().put("newMaterial", newValueMasterid);
				}
			}
			// materialattr is cleared first so that the null check after the loop shows whether a
			// matching plan record was found.
			this.getModel().setValue("materialattr" ,null);
			DynamicObject value = (DynamicObject) this.getModel().getValue("createorg");
			long createOrg = value.getLong("id");
			// Combines the basedata sharing filter for the creating org with enable=1 and status
			// C. The returned rows are then matched in memory on createorg and masterid.
			QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan",createOrg);

			QFilter qFilter = new QFilter("enable", QCP.equals, "1")
					.and("status",QCP.equals,"C");
			DynamicObjectCollection materialPlan = QueryServiceHelper.query("mpdm_materialplan","createorg,masterid,materialattr,ctrlstrategy",new QFilter[] {qFilter.and(qFilter1)});
			DynamicObject value2 = (DynamicObject) this.getModel().getValue("material");
			long material = value2.getLong("id");
			for (DynamicObject materialPlan1:materialPlan){
				long createorg = materialPlan1.getLong("createorg");
				long masterid = materialPlan1.getLong("masterid");
				long materialattr = materialPlan1.getLong("materialattr");
				// Only a plan row created by this org, with the chosen material as its master,
				// counts. The first match copies materialattr and returns. It asks for
				// confirmation only when a material was set before (oldValueMasterid non-empty),
				// because the existing entries may belong to that material.
				if (createorg == createOrg) {
					if (Objects.equals(masterid, material)){
						this.getModel().setValue("materialattr",materialattr);
						if (material != 0 && !Objects.equals(oldValueMasterid ,"")){
							ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
							String s = ResManager.loadKDString("修改“物料编码”会清空分录值，确定操作吗？", "MatPlanScopRelaPlugin_10", "mpscmm-msplan-formplugin", new Object[0]);
							this.getView().showConfirm(s, MessageBoxOptions.OKCancel, confirmCallBacks);
						}
						return;
					}
				}
			}

			// No matching plan row was found, so the user is notified and the material is cleared.
			if (this.getModel().getValue("materialattr") == null){
				this.getView().showErrorNotification(ResManager.loadKDString("“创建组织”下未维护“已审核”、“可用”的“物料计划信息”，不允许新增“物料与计划范围关系表”。", "MatPlanScopRelaPlugin_8", "mpscmm-msplan-formplugin", new Object[0]));
				this.getModel().setValue("material",null);
			}
		}

		if ("in_storage_warehouse".equals(name)){
			DynamicObject inStorageWarehouse = (DynamicObject) this.getModel().getValue("in_storage_warehouse");
			if (inStorageWarehouse != null) {
				// The inbound org is read from the msplan_planscope_whs row whose warehouse equals
				// the selected warehouse's master id.
				long masterid = inStorageWarehouse.getLong("masterid");
				QFilter qFilter = new QFilter("warehouse", QCP.equals, masterid);
				DynamicObject value = QueryServiceHelper.queryOne("msplan_planscope_whs", "invorg", new QFilter[]{qFilter});
				long invorg = value.getLong("invorg");
				this.getModel().setValue("in_storage_org", invorg);
			}
		}

		String planType = (String) this.getModel().getValue(PLANTYPE);
		// Plan type A makes reorder mandatory, and E makes max and min mandatory; any other type
		// clears these flags. For example, switching from E to A makes reorder required and max
		// and min optional.
		if (PLANTYPE.equals(name)) {
			if ("A".equals(planType)){
				FieldEdit reOrderMustInPut = this.getView().getControl(REORDER);
				reOrderMustInPut.setMustInput(true);
			}else {
				FieldEdit reOrderMustInPut = this.getView().getControl(REORDER);
				reOrderMustInPut.setMustInput(false);
			}
			if ("E".equals(planType)){
				FieldEdit maxMustInPut = this.getView().getControl(MAX);
				maxMustInPut.setMustInput(true);
				FieldEdit minMustInPut = this.getView().getControl(MIN);
				minMustInPut.setMustInput(true);
			}else {
				FieldEdit maxMustInPut = this.getView().getControl(MAX);
				maxMustInPut.setMustInput(false);
				FieldEdit minMustInPut = this.getView().getControl(MIN);
				minMustInPut.setMustInput(false);
			}
		}
	}

	/**
	 * 控制导入逻辑
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		boolean enableplanscope = PlanScopeHelper.isEnablePlanScope();
		// The import is cancelled with a message while the plan-scope parameter is disabled.
		if (!enableplanscope) {
			String s = ResManager.loadKDString("计划范围参数未启用。",
					"MatPlanScopesListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]);
			e.setCancel(true);
			e.setCancelMessage(s);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// Handles the material-change confirmation raised in propertyChanged.
		if ("confirm".equals(callBackId)) {
			MessageBoxResult result = e.getResult();
			// The "Yes" result deletes every row of entrymatplanscop. On Cancel, the cached ids
			// are swapped and the material is set back to the old id, which the early return in
			// propertyChanged then treats as already handled. If no old id was cached, the
			// material is set to null.
			if ("Yes".equals(result.toString())) {
				this.getModel().deleteEntryData("entrymatplanscop");
			}else if ((("Cancel").equals(result.toString()))){
				String oldMaterial = this.getPageCache().get("oldMaterial");
				String newMaterial = this.getPageCache().get("newMaterial");
				this.getPageCache().put("oldMaterial",newMaterial);
				this.getPageCache().put("newMaterial",oldMaterial);
				this.getModel().setValue("material",oldMaterial);
			}
		}
	}

		/**
         * F7点击事件，添加字段过滤条件
         */
		public void beforeF7Select(BeforeF7SelectEvent e) {
			// Each branch matches the field being looked up. Restrictions are added as custom
			// filters or appended to the list filter parameters, and cancelling the event keeps
			// the lookup from opening.
			String fieldKey = e.getProperty().getName();

			//计划员
			if (StringUtils.equals(fieldKey, "operator")) {
				// 构建过滤条件
				QFilter qFilter = buildFilter();
				// 添加过滤条件
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				// The planner lookup allows only one pick and shows only users from the creating
				// org's planner groups (see buildFilter).
				showParameter.setMultiSelect(false);
				e.addCustomQFilter(qFilter);
			}

			//计划范围
			if (StringUtils.equals(fieldKey, "planscope")) {
				// Plan scopes offered are those that have an enabled warehouse row and belong to
				// the creating org. createorg must be set before this lookup.
				DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
				Long createOrgId = createOrg.getLong("id");

				QFilter qFilter2 = new QFilter("enable", "=", "1");
				// Collects the distinct plan-scope ids referenced by enabled warehouse rows across
				// all orgs; the org restriction is added afterwards.
				DynamicObjectCollection idvalues = QueryServiceHelper.query("msplan_planscope_whs", "planscope.id", new QFilter[]{qFilter2});
				Set<Long> ids = new HashSet<>();
				for (DynamicObject dynamicObject : idvalues) {
					ids.add(dynamicObject.getLong("planscope.id"));
				}
				QFilter qFilter = new QFilter("id", "in", ids);
				QFilter qFilter1 = new QFilter("createorg.id", "=", createOrgId);
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				showParameter.getListFilterParameter().getQFilters().add(qFilter.and(qFilter1));
			}

			//供货组织
			if (StringUtils.equals(fieldKey, "supplier_org")) {
				DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
				Long createOrgId = createOrg.getLong("id");
				//根据组织查组织关系
				OrgRelationParam param = new OrgRelationParam();
				//当前组织
				param.setOrgId(createOrgId);
				//资源组织类型
				param.setFromViewType("04");
				//目标组织类型
				param.setToViewType("05");
				//查询方向
				param.setDirectViewType("toorg");
				// Looks up orgs related to the creating org from view type 04 to 05 in the toorg
				// direction. The result's data list holds maps that carry orgId.
				Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
				List<Map<String, Object>> isExists = (List<Map<String, Object>>) map.get("data");
				List<Long> orgList = new ArrayList<>(isExists.size());
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				showParameter.setMultiSelect(false);
				for (Map<String, Object> exists : isExists) {
					Long orgId = (Long) exists.get("orgId");
					orgList.add(orgId);
				}
				// With no related orgs, the lookup opens without any org filter.
				if (orgList.size() == 0){
					return;
				}
				// The creating org itself is added when it is an inventory org. For example,
				// related orgs [11, 12] and creating org 10 flagged fisinventory give the filter
				// id in [11, 12, 10].
				boolean orgExists = QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("fisinventory", "=", true).and("id", "=", createOrgId)});
				if (orgExists){
					orgList.add(createOrgId);
				}
				QFilter qFilter = new QFilter("id", "in", orgList);
				e.addCustomQFilter(qFilter);
			}

			//供应仓库
			if (StringUtils.equals(fieldKey, "supplier_warehouse")) {
				DynamicObject supplierOrg = (DynamicObject) this.getModel().getValue("supplier_org");
				// A supplier warehouse depends on the supplier org, so the lookup is blocked until
				// the org is chosen.
				if(supplierOrg == null){
					//供货组织为空，提示并终止组件显示
					this.getView().showTipNotification(ResManager.loadKDString("请先选择“供货组织”。","MatPlanScopRelaPlugin_5","mpscmm-msplan-formplugin" ,new Object[0]));
					e.setCancel(true);
					return;
				}else{
					//供货组织，去仓库设置表根据组织查对应的仓库
					Long masterid = supplierOrg.getLong("masterid");
					// Warehouses offered are those set up for the supplier org's master id with
					// init status B, start status B and enabled.
					QFilter qFilter1 = new QFilter("initstatus","=","B");
					QFilter qFilter2 = new QFilter("startstatus","=","B");
					QFilter qFilter3 = new QFilter("enable","=","1");
					QFilter qFilter4 = new QFilter("org","=",masterid);
					DynamicObjectCollection value = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{qFilter1.and(qFilter2).and(qFilter3).and(qFilter4)});
					List<Long> imWareHouseSetupList = new ArrayList<>();
					for (DynamicObject imWarehousesetup : value){
						imWareHouseSetupList.add(imWarehousesetup.getLong("warehouse.id"));
					}

					QFilter qFilter = new QFilter("id", "in", imWareHouseSetupList);
					e.addCustomQFilter(qFilter);
				}
			}

			//供应点位置
			if(StringUtils.equals(fieldKey, "supplier_shipping")) {
				DynamicObject supplierWarehouse = (DynamicObject) this.getModel().getValue("supplier_warehouse");
				if (supplierWarehouse == null) {
					//供货仓库为空，提示并终止组件显示
					this.getView().showTipNotification(ResManager.loadKDString("请先选择“供货仓库”。", "MatPlanScopRelaPlugin_6", "mpscmm-msplan-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}else {
					//供货仓库，查仓位
					Long masterid = supplierWarehouse.getLong("masterid");
					QFilter qFilter = new QFilter("id", "=", masterid);
					DynamicObjectCollection value = QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter[]{qFilter});
					List<Long> bdWarehouseList = new ArrayList<>();
					for (DynamicObject bdWarehouse : value) {
						bdWarehouseList.add(bdWarehouse.getLong("entryentity.location"));
					}
					QFilter qFilter1 = new QFilter("id", "in", bdWarehouseList);
					e.addCustomQFilter(qFilter1);
				}
			}

			if(StringUtils.equals(fieldKey, "in_storage_shipping")) {
				DynamicObject inStorageWarehouse = (DynamicObject) this.getModel().getValue("in_storage_warehouse");
				// Same as the supplier location lookup, but based on the inbound warehouse.
				if (inStorageWarehouse == null) {
					//入库仓库为空，提示并终止组件显示
					this.getView().showTipNotification(ResManager.loadKDString("请先选择“入库仓库”。", "MatPlanScopRelaPlugin_7", "mpscmm-msplan-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}else {
					//入库仓库，查仓位
					Long masterid = inStorageWarehouse.getLong("masterid");
					QFilter qFilter = new QFilter("id", "=", masterid);
					DynamicObjectCollection value = QueryServiceHelper.query("bd_warehouse", "entryentity.location", new QFilter[]{qFilter});
					List<Long> bdWarehouseList = new ArrayList<>();
					for (DynamicObject bdWarehouse : value) {
						bdWarehouseList.add(bdWarehouse.getLong("entryentity.location"));
					}
					QFilter qFilter1 = new QFilter("id", "in", bdWarehouseList);
					e.addCustomQFilter(qFilter1);
				}
			}

			//入库仓库
			if(StringUtils.equals(fieldKey, "in_storage_warehouse")) {
				// Inbound warehouses are those in plan-scope warehouse rows for the creating org's
				// master id and the selected plan scope's master id. Without a plan scope the
				// lookup is cancelled with a tip.
				DynamicObject supplierWarehouse = (DynamicObject) this.getModel().getValue("createorg");
				long masterid = supplierWarehouse.getLong("masterid");
				DynamicObject planScopeValue = (DynamicObject) this.getModel().getValue("planscope");
				if (planScopeValue != null) {
					long planScope = planScopeValue.getLong("masterid");
					DynamicObjectCollection value = QueryServiceHelper.query("msplan_planscope_whs", "warehouse.id",
							new QFilter[]{
							new QFilter("createorg", QCP.equals, masterid).and("planscope", QCP.equals, planScope),
					});
					List<Long> msplanPlanscopeWhsList = new ArrayList<>();
					for (DynamicObject msplanPlanscopeWhs:value){
						msplanPlanscopeWhsList.add(msplanPlanscopeWhs.getLong("warehouse.id"));
					}

					QFilter qFilter = new QFilter("id", "in", msplanPlanscopeWhsList);
					e.addCustomQFilter(qFilter);
					}else {
						this.getView().showTipNotification(ResManager.loadKDString("请先填写“计划范围”。","MatPlanScopRelaPlugin_11","mpscmm-msplan-formplugin" ,new Object[0]));
						e.setCancel(true);
				}
			}

			if(StringUtils.equals(fieldKey, "supplynetwork")) {
				DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
				// Supply networks are limited to the creating org when one is set; otherwise no
				// filter is added.
				if(createorg != null){
					long id = createorg.getLong("id");
					QFilter qFilter = new QFilter("createorg", "=", id);
					e.addCustomQFilter(qFilter);
				}
			}
		}

	/**
	 * 构建过滤条件
	 */
	private QFilter buildFilter() {
		// Requires createorg to be set. Its master id is passed to the planner-group helper, and
		// users are filtered to the returned ids.
		DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
		long masterid = createorg.getLong("masterid");
		Set<Long> operatorList = PlanOperatorGroupHelper.getOperatorUserByGroup(masterid);
		return new QFilter("id", "in", operatorList);
	}
}
