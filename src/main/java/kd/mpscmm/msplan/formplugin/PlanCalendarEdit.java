/*
 * Drives the edit form of a plan calendar. At setup it fills the year drop-downs, defaults the
 * creating organization from the parent list and the validity period from today, and limits the
 * organization picker to unfrozen organizations of one structure view. On save it checks the
 * weekday flags and the period, then rebuilds the date entry with one row per day, typed by the
 * weekly rest and half-work flags. The page cache ties these steps together: "ischange" records
 * edits, "is" marks a save the user already confirmed, and "create" records that the creating
 * organization was handled.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PlanCalendarEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(PlanCalendarEdit.class);

	/**
	 * Number of consecutive years that each year drop-down offers.
	 */
	private static final int DEFAULT_YEAR_COUNT = 11;

	@Override
	public void initialize() {
		// Combo items are built here, before data binding, so the year fields already hold their
		// lists when afterCreateNewData assigns default years.
		initProperty();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Defaults are applied only when the form is opened from a parent view.
		if (this.getView().getParentView() == null
				|| this.getView().getParentView().getFormShowParameter() == null) {
			return;
		}
		// 主动初始化创建组织值
		RequestContext requestContext = RequestContext.get();
		// 检查组织的新增权限
		int flag = PermissionServiceHelper.checkPermission(requestContext.getCurrUserId(),
				RequestContext.get().getOrgId(), getView().getFormShowParameter().getAppId(),
				getView().getFormShowParameter().getFormId(), "47156aff000000ac");
		// A zero result from the permission check means the current user may not add records for
		// the current organization. The preset organization is then cleared, and its name, read
		// before clearing, goes into the tip.
		if (flag == 0) {
			DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
			getModel().setValue("createorg", null);
			getView().showTipNotification(
					String.format(
							ResManager.loadKDString("您没有组织:[%s]的新增权限", "PlanCalendarEdit_3",
									"mmc-mrp-formplugin", new Object[0]),
							createOrg == null ? null : createOrg.get("name")));
			// Marking the page as handled keeps a later call from putting a default organization
			// back in.
			getPageCache().put("create", "111");
		} else {
			// With permission, the organization id passed by the parent list becomes the default,
			// but only once per page.
			if (getView().getParentView().getFormShowParameter().getCustomParams()
					.get("createorgid") != null) {
				if (getPageCache().get("create") == null) {
					// 设置默认创建组织的值
					getModel().setValue("createorg", getView().getParentView()
							.getFormShowParameter().getCustomParams().get("createorgid"));
					getPageCache().put("create", "111");
				}

			}
		}

		//有效期间默认从当前年月开始，结束年份为两年后
		Calendar cal = Calendar.getInstance();
		// The period starts at the current month and ends in the year two years ahead. Calendar
		// months run from 0, hence the +1. The end month is not set here.
		getModel().setValue("expiringyearfrom", cal.get(Calendar.YEAR));
		getModel().setValue("expiringmonthfrom", cal.get(Calendar.MONTH) + 1);
		getModel().setValue("expiringyearto", cal.get(Calendar.YEAR) + 2);
	}

	private void initProperty() {
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);

		// The start list begins three years back and the end list at the current year. With
		// current year Y and 11 entries, start offers Y-3 to Y+7 and end offers Y to Y+10.
		genYearComboItems("expiringyearfrom", currentYear - 3);
		genYearComboItems("expiringyearto", currentYear);
	}

	/**
	 * Generate year combo data source
	 */
	private void genYearComboItems(String propertyName, int currentYear) {
		// Caption and value are the same year text, which generateDate and expiringDateValidate
		// later read back with getInt.
		ComboEdit propertyField = (ComboEdit) getControl(propertyName);
		List<ComboItem> propertyItems = new ArrayList<>(DEFAULT_YEAR_COUNT);
		for (int i = 0; i < DEFAULT_YEAR_COUNT; i++) {
			String year = String.valueOf(currentYear + i);
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(year));
			comboItem.setValue(year);
			propertyItems.add(comboItem);
		}
		propertyField.setComboItems(propertyItems);
	}

	/**
	 * Only the save operation is intercepted. Invalid data cancels it after validate has shown the
	 * error.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		if (!(source instanceof AbstractOperate)) {
			return;
		}

		AbstractOperate op = (AbstractOperate) source;
		 if ("save".equalsIgnoreCase(op.getOperateKey())) {
			
			 if (validate()) {
				 
				 log.debug("开始保存数据");
				
				 // A new record (primary key 0) gets its date entry generated directly, and the
				 // change flag is dropped.
				 if (getModel().getDataEntity().getPkValue().equals(0L)){
					 
					 generateDate();
					 getPageCache().remove("ischange");
					 
				 }else {
				 
					 ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("issave");
					 
					 // An existing record edited since opening first needs a confirmation, and
					 // this save is cancelled. Answering Yes in confirmCallBack repeats the save
					 // with "is" set, so this branch is skipped the second time. Without edits the
					 // save goes ahead and keeps the existing date rows.
					 if ((getPageCache().get("is") == null)&& (getPageCache().get("ischange")!=null)) {
						 
						 getView().showConfirm(
								 
								 ResManager.loadKDString(
										 "修改“固定休息日”、“半工作日”或“有效期间”的数据将清空手动标记的日期，是否保存？"
										 ,"PlanCalendarEdit_4"
										 ,"mmc-mrp-formplugin"
										 ,new Object[0]) 
								 , MessageBoxOptions.YesNo , ConfirmTypes.Default , confirmCallBacks); 
						 
						 args.cancel = true ;
						 
					 }
				 }
				 
			 }else {
				 args.cancel = true;
			 }
		 }

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String propertyName = e.getProperty().getName();
		// Any field other than number and name counts as a change that leads to regenerating dates
		// on the next save.
		if (!"number".equals(propertyName) && !"name".equals(propertyName)) {
			getPageCache().put("ischange", "true");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// On Yes, "is" is set before save is invoked, so beforeDoOperation re-enters without
		// asking again. The dates are regenerated first, so the saved entry matches the new
		// settings, and both flags are cleared afterwards.
		if ("issave".equals(messageBoxClosedEvent.getCallBackId()) 
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			getPageCache().put("is", "0");
			generateDate();
			getView().invokeOperation("save");
			getPageCache().remove("is");
			getPageCache().remove("ischange");
		}
	}

	/**
	 * Rebuilds the dateEntry rows from the validity period. The start is the first day of the
	 * start month and the end is the last day of the end month, and each day's type comes from the
	 * weekday flags.
	 */
	private void generateDate() {

		IDataModel model = getModel();
		// 开始日期
		DynamicObject obj = model.getDataEntity();
		int yearFrom = obj.getInt("expiringyearfrom");
		int monthFrom = obj.getInt("expiringmonthfrom");
		int yearTo = obj.getInt("expiringyearto");
		int monthTo = obj.getInt("expiringmonthto");

		Calendar curDate = Calendar.getInstance();
		curDate.set(yearFrom, 0, 0, 0, 0, 0);

		Calendar fromDate = Calendar.getInstance();
		// Months are 0-based in Calendar, so start month 3 becomes index 2, the first day of the
		// third month.
		fromDate.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);

		// 如果curDate晚于开始日期，从curDate开始
		if (curDate.after(fromDate)) {
			fromDate.setTime(curDate.getTime());
		}

		// 置0，到日开始
		fromDate.clear(Calendar.MINUTE);
		fromDate.clear(Calendar.SECOND);
		fromDate.clear(Calendar.MILLISECOND);
		fromDate.clear(Calendar.HOUR);

		Calendar toDate = Calendar.getInstance();
		// The end is first set to day 1 so that getActualMaximum measures the end month itself.
		// For end month 2 in a leap year this gives 29.
		toDate.set(yearTo, monthTo - 1, 1, 0, 0, 0);
		// 结束日期
		toDate.set(yearTo, monthTo - 1, toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
		boolean[] isRestDay = getRestDays(model);
		boolean[] isHalfWorkDay = getHalfWorkDays(model);
		// 间隔天数
		int days = daysBetween(fromDate, toDate);
		// 原有分录内的数据，要全部删除
		model.deleteEntryData("dateEntry");
		AbstractFormDataModel modelData = (AbstractFormDataModel) getModel();
		// All rows are created in one batch between beginInit and endInit, and the view is
		// refreshed afterwards.
		modelData.beginInit();
		TableValueSetter vs = new TableValueSetter();
		for (int i = 0; i < days; i++) {
			vs.set("workdate", fromDate.getTime(), i);

			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the
			// Sunday-first flag arrays. A rest flag wins over a half-work flag for the same
			// weekday.
			if (isRestDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
				vs.set("datetype", "4", i);
			} else if (isHalfWorkDay[fromDate.get(Calendar.DAY_OF_WEEK) - 1]) {
				vs.set("datetype", "2", i);
			} else {
				vs.set("datetype", "1", i);
			}
			fromDate.add(Calendar.DATE, 1);
		}
		modelData.batchCreateNewEntryRow("dateEntry", vs);
		modelData.endInit();
		this.getView().updateView("dateEntry");

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {

		// On close the parent list's selection is cleared and two of its panels are hidden.
		// Nothing happens without a parent view.
		if (getView().getParentView() == null) {
			return;
		}
		BillList list = (BillList) getView().getParentView().getControl("billlistap");

		list.clearSelection();

		getView().getParentView().setVisible(Boolean.FALSE, "flexpanelap1", "flexpanelap11");

	}

	/**
	 * The weekday check runs before the period check, so at most one error shows per save attempt.
	 */
	private boolean validate() {
		// 固定休息日和半工作日不能重复
		if (!dateExclusionValidate()) {
			return false;
		}
		// 有效期间校验
		if (!expiringDateValidate()) {
			return false;
		}

		return true;
	}

	/**
	 * 有效期间
	 */
	private boolean expiringDateValidate() {
		DynamicObject obj = getDynamicObject();
		if (obj.get("expiringyearfrom") == null || obj.get("expiringmonthfrom") == null
				|| obj.get("expiringyearto") == null || obj.get("expiringmonthto") == null) {
			getView().showErrorNotification(ResManager.loadKDString(
					"有效期间不能为空。", "PlanCalendarEdit_5",
					"mmc-mrp-formplugin", new Object[0]));
			return false;
		}
		int yearFrom = obj.getInt("expiringyearfrom");
		int monthFrom = obj.getInt("expiringmonthfrom");
		int yearTo = obj.getInt("expiringyearto");
		int monthTo = obj.getInt("expiringmonthto");

		// Start and end are compared by year, then by month. Start year Y month 5 with end year Y
		// month 3 is rejected, while equal start and end pass.
		if (yearTo < yearFrom || (yearTo == yearFrom && monthTo < monthFrom)) {
			getView().showErrorNotification(ResManager.loadKDString(
					"有效期间结束日期不能小于开始日期。", "PlanCalendarEdit_6",
					"mmc-mrp-formplugin", new Object[0]));
			return false;
		}

		return true;
	}

	private DynamicObject getDynamicObject() {
		IDataModel model = getModel();
		DynamicObject obj = model.getDataEntity();

		return obj;
	}

	/**
	 * 固定休息日和半天工作日唯一性检查
	 */
	private boolean dateExclusionValidate() {
		boolean result = true;

		boolean[] isRestDay = getRestDays(getModel());
		boolean[] isHalfWorkDay = getHalfWorkDays(getModel());
		if (isRestDay.length != isHalfWorkDay.length) {
			return result;
		}

		// The loop stops at the first weekday marked both as rest day and half-work day, so only
		// one error shows.
		for (int i = 0; i < isRestDay.length; i++) {

			if (isRestDay[i] && isHalfWorkDay[i]) {
				result = false;
				getView().showErrorNotification(ResManager.loadKDString(
						"固定休息日和半天工作日不能勾选同一天。", "PlanCalendarEdit_7",
						"mmc-mrp-formplugin", new Object[0]));
				break;
			}
		}

		return result;
	}

	/**
	 * 获取固定休息日数据
	 */
	private boolean[] getRestDays(IDataModel model) {
		DynamicObject obj = model.getDataEntity();

		// Index 0 is Sunday through index 6 Saturday, the order generateDate relies on.
		boolean[] isRestDay = { obj.getBoolean("issunrest"), obj.getBoolean("ismonrest"),
				obj.getBoolean("istuerest"), obj.getBoolean("iswedrest"),
				obj.getBoolean("isthurest"), obj.getBoolean("isfrirest"),
				obj.getBoolean("issatrest") };

		return isRestDay;
	}

	/**
	 * 获取半工作日数据
	 */
	private boolean[] getHalfWorkDays(IDataModel model) {
		DynamicObject obj = model.getDataEntity();

		// Same Sunday-first order as getRestDays, so the two arrays line up index by index.
		boolean[] isHalfWorkDay = { obj.getBoolean("ishalfsunrest"), obj.getBoolean("ishalfmonrest"),
				obj.getBoolean("ishalftuerest"), obj.getBoolean("ishalfwedrest"),
				obj.getBoolean("ishalfthurest"), obj.getBoolean("ishalffrirest"),
				obj.getBoolean("ishalfsatrest") };

		return isHalfWorkDay;
	}

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// Registers this plugin so beforeF7Select can narrow the organization picker.
		BasedataEdit f7 = (BasedataEdit) this.getControl("createorg");
		f7.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
		String key = basedataEdit.getKey();
		if ("createorg".equals(key)) {
			// Only organizations in the structure view numbered PlanSchemeDefault whose isfreeze
			// is 0 or unset are offered. Their ids are added as an extra filter on the picker
			// list.
			QFilter filterTreetype = new QFilter("view.number", "=", "PlanSchemeDefault");
			QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
			QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
			freezeFilter = freezeFilter.or(freezeFilter1);

			DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure",
					"id, org.id org", new QFilter[] { filterTreetype, freezeFilter }, "level");
			Set<Object> set = new HashSet<Object>();
			for (final DynamicObject obj : orgCol) {
				set.add(obj.get("org"));
			}

			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters()
					.add(new QFilter("id", "in", set));

		}
	}

	/**
	 * 相隔天数
	 * 
	 * @param smallDate
	 *            较小的时间
	 * @param bigDate
	 *            较大的时间
	 * @return 相隔天数
	 */
	private int daysBetween(Calendar smallDate, Calendar bigDate) {
		long time1 = smallDate.getTimeInMillis();
		long time2 = bigDate.getTimeInMillis();
		// Counts whole days between the two instants, truncated by integer division, plus one so
		// both ends count. The first to the 31st of one month gives 30 + 1 = 31 rows.
		long between_days = (time2 - time1) / (1000 * 3600 * 24);
		return Integer.parseInt(String.valueOf(between_days)) + 1;
	}

}
