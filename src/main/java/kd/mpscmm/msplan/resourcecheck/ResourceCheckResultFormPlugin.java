/*
 * Drives a resource check result form that holds four bill lists: a business summary list, a
 * business detail list, a result summary list and a result detail list. After data loads, each
 * list gets a filter built from the loaded result entity and its resource check; a null filter
 * empties a list. Clicking a row in a summary list reloads the paired detail list, and the page
 * cache entry "lastindex" remembers the last clicked list and row. Column captions, column
 * visibility and data providers for the result detail and business summary lists are set through
 * list creation listeners. When the resource check's isdirshowresult is set and its checktype is
 * "B", the list queries are skipped, a SQL-based grid is filled instead and the tab pages
 * tabpageap1 and tabpageap2 are hidden.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class ResourceCheckResultFormPlugin extends AbstractBillPlugIn implements ListRowClickListener, CreateListColumnsListener, CreateListDataProviderListener {
	/**
	 * Page cache key holding "<entryKey>_<row>" for the last summary row whose detail list was
	 * loaded.
	 */
	public static final String PC_LASTINDEX          = "lastindex";
	/**
	 * The two summary list keys pair with the two detail list keys: business summary feeds
	 * business detail, and result summary feeds result detail.
	 */
	public static final String PROP_DETIALBIZBILLLISTAP    = "bizresultdetialbilllistap";//数据结果列表1
	public static final String PROP_SUMBIZBILLLISTAP = "bizresultsumbilllistap";//业务结果列表2
	public static final String PROP_DETIALRESULTBILLLISTAP = "resultdetialistgridviewap";//结果明细结果列表1
	public static final String PROP_SUMRESULTBILLLISTAP = "resultsumbilllistap";//结果汇总结果列表2
	/**
	 * Operation key that loads every business detail row for the current tag, entity and check,
	 * not only the selected ones.
	 */
	private static final String OP_SHOWALLBIZDATA = "showallbizdata";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//注册列表点击事件
		BillList sumBizBillListAp = this.getControl(PROP_SUMBIZBILLLISTAP);
		// Only the two summary lists listen for row clicks, since the detail lists are filled from
		// those clicks.
		sumBizBillListAp.addListRowClickListener(this);
		BillList sumResultBillListAp = this.getControl(PROP_SUMRESULTBILLLISTAP);
		sumResultBillListAp.addListRowClickListener(this);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListRowClickListener.super.listRowClick(evt);
		//获取列表
		BillList billList= (BillList)  evt.getSource();
		IPageCache pc = this.getPageCache();
		if(StringUtils.equals(PROP_SUMBIZBILLLISTAP,billList.getEntryKey()) || StringUtils.equals(PROP_SUMRESULTBILLLISTAP,billList.getEntryKey())){
			int index = evt.getRow();
			String lastindex = "";
			// With no cached value, lastindex stays "", so the first click on any row always
			// reloads.
			if (StringUtils.isNotEmpty(pc.get(PC_LASTINDEX))) {
				lastindex = pc.get(PC_LASTINDEX);
			}
			// Example: clicking row 2 of bizresultsumbilllistap gives "bizresultsumbilllistap_2".
			String currentIndex = billList.getEntryKey() + "_" + index;
			// A negative row index or a second click on the same row of the same list skips the
			// reload.
			if (index >= 0 && !currentIndex.equals(lastindex)) {
				Object[] selectIds = billList.getSelectedRows().getPrimaryKeyValues();
				// The business branch filters the detail list by every selected primary key; the
				// result branch passes only the first selected key, as a group entry id.
				if(StringUtils.equals(PROP_SUMBIZBILLLISTAP,billList.getEntryKey())){//业务数据汇总
					//业务明细
					QFilter qfilter = new QFilter("id", "in", selectIds);
					queryBillListData(qfilter,PROP_DETIALBIZBILLLISTAP);
				}else if(StringUtils.equals(PROP_SUMRESULTBILLLISTAP,billList.getEntryKey())){//结果 汇总
					//结果明细
					queryBillListData(buildResultDetialQueryFilter((Long)selectIds[0]),PROP_DETIALRESULTBILLLISTAP);
				}
				// The cache is updated only after a reload, so a skipped click leaves it
				// unchanged.
				pc.put(PC_LASTINDEX, currentIndex);
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		//将所有的查询方法调整成一个界面现实样式的
		//是否直接结果模式
		if(!checkIsDirShowResult()){
			// The business detail list starts empty and is filled only after a summary row is
			// clicked.
			queryBillListData(null,PROP_DETIALBIZBILLLISTAP);
			queryBillListData(buildBizQueryFilter(),PROP_SUMBIZBILLLISTAP);
			//是否组检
			if(isGroupCheck()) {
				// Group check: the result detail list starts empty and the summary shows every row
				// whose headid is this result.
				queryBillListData(null,PROP_DETIALRESULTBILLLISTAP);
				queryBillListData(buildResultAllQueryFilter(),PROP_SUMRESULTBILLLISTAP);
			}else{
				// Non-group check: the summary list stays empty and the detail list is filtered
				// straight to this result's id.
				queryBillListData(null,PROP_SUMRESULTBILLLISTAP);
				queryBillListData(buildResultDetialQueryFilter(null),PROP_DETIALRESULTBILLLISTAP);
			}
		}
	}

	/**
	 *是否为组检
	 * @return
	 */
	public boolean isGroupCheck() {
		// Returns false when there is no resource check, and true only when checkrange is "B".
		DynamicObject resourceCheck = this.getResourceCheck();
		if (resourceCheck == null) {
			return false;
		} else {
			//总体情况 B ： 按照业务数据-资源检查-某资源分组/工序分组/表分组  资源检查/资源检查组/多个资源检查
			return "B".equals(resourceCheck.getString("checkrange"));
		}
	}

	/**
	 * 查询全部
	 * @return
	 */
	public QFilter buildResultAllQueryFilter() {
		DynamicObject resultObj = (DynamicObject) this.getModel().getDataEntity();
		// Matches the result summary rows that belong to the current result through headid.
		return new QFilter("headid", "=", resultObj.getPkValue());
	}

	/* 构建结果明细参数
	 * @return QFilter
	 */
	public QFilter buildResultDetialQueryFilter(Long groupEntryId) {
		// A null or 0 group entry id yields a filter on this result's id; any other id selects a
		// sumentry row and filters by tagid plus that row's check.
		DynamicObject resultObj = (DynamicObject) this.getModel().getDataEntity(true);
		DynamicObject resourceCheck = resultObj.getDynamicObject("resourcecheck");
		//如果是组检
		if(groupEntryId!=null && !groupEntryId.equals(0L)) {
			Long tagId = resultObj.getLong("tagid");
			DynamicObjectCollection groupEntryColl = resultObj.getDynamicObjectCollection("sumentry");
			//获取对应分组列表中的原始资源检查
			for (DynamicObject groupEntry : groupEntryColl) {
				// The sumentry row whose pk equals the clicked group entry id supplies the check
				// to filter on, held in its detialitem field.
				if(groupEntry.getPkValue().equals(groupEntryId)) {
					resourceCheck = groupEntry.getDynamicObject("detialitem");
					break;
				}
			}
			//构建过滤参数,参数为 标签id+资源检查id
			Long resourceCheckId = resourceCheck.getLong("id");
			QFilter qfilter = new QFilter("tagid", "=", tagId);
			qfilter.and(new QFilter("resourcecheck", "=", resourceCheckId));
			return qfilter;
		}else{
			//非组时间通过主表过滤
			return new QFilter("id", "=",  resultObj.getPkValue());
		}

	}

	/**
	 * 构建业务参数
	 * @return
	 */
	public QFilter buildBizQueryFilter() {
		DynamicObject resultObj = (DynamicObject) this.getModel().getDataEntity();
		DynamicObject resourceCheck = resultObj.getDynamicObject("resourcecheck");
		// The main entity's primary key is read as a string and matched against bizentity.
		String entityNumber = (String) resourceCheck.getDynamicObject("mainentity").getPkValue();
		// Business rows must share this result's tagid, the check's main entity and, through
		// srcresourcecheck, the check itself.
		QFilter qfilter = new QFilter("tagid", "=", resultObj.getLong("tagid"));
		qfilter.and(new QFilter("bizentity", "=", entityNumber));
		qfilter.and(new QFilter("srcresourcecheck", "=", resourceCheck.getPkValue()));

		return qfilter;
	}

	/**
	 * 列表查询
	 *
	 * @param qFilter 过滤条件，为空时不查询数据
	 * @param listApName ： 列表的ap
	 */
	public void queryBillListData(QFilter qFilter, String listApName) {
		BillList billList = this.getControl(listApName);
		// The list's page row cache is cleared first so rows cached for the old filter are not
		// shown after the refresh.
		PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), listApName);
		if (qFilter == null) {
			// A null filter becomes "id = 0", which the method's doc uses to mean no data is
			// queried.
			billList.setFilter(new QFilter("id", "=", 0L));
			qFilter = new QFilter("id", "=", 0L);
		} else {
			billList.setFilter(qFilter);
		}
		FilterParameter filterParameter = new FilterParameter();
		// The same filter goes on the list and into a FilterParameter before refreshData reloads
		// it.
		filterParameter.setFilter(qFilter);
		billList.setFilterParameter(filterParameter);
		billList.refreshData();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		//获取按钮的key
		String key = ((AbstractOperate)e.getSource()).getOperateKey();
		if (OP_SHOWALLBIZDATA.equals(key)) {
			//查询业务结果
			queryBillListData(this.buildBizQueryFilter(),PROP_DETIALBIZBILLLISTAP);
		}else if("restart".equals(key)) {
			// A restart with the custom parameter resourcecheck_ecsd equal to "true" is also
			// invoked on the parent view, and sendFormAction sends the parent's resulting actions.
			Map<String, Object> customParams = (Map<String, Object>) this.getView().getFormShowParameter().getShowParameter().getCustomParams();
			String ecsd = (String) customParams.get("resourcecheck_ecsd");
			if (ecsd != null && "true".equals(ecsd)) {
				IFormView parentView = this.getView().getParentView();
				parentView.invokeOperation("restart");
				getView().sendFormAction(parentView);
			}
		}
	}

	/**
	 * 是否直接显示结果模式
	 *
	 * @return 是否直接显示结果
	 */
	private boolean checkIsDirShowResult() {
		//获取资源检查对象
		DynamicObject resourceCheck = getResourceCheck();
		if (resourceCheck == null) {
			return false;
		} else {
			// Direct result mode needs both isdirshowresult set and checktype "B"; a missing check
			// gives false.
			return resourceCheck.getBoolean("isdirshowresult") && "B".equals(resourceCheck.getString("checktype"));
		}
	}

	private DynamicObject getResourceCheck() {
		//获取资源检查对象
		DynamicObject resultObj = (DynamicObject) this.getModel().getDataEntity();
		// May return null when the result has no resource check; callers check for this or read it
		// only when isGroupCheck is true.
		return resultObj.getDynamicObject("resourcecheck");
	}


	private void querySqlResultData() {
		DynamicObject oldRsCheck = this.getResourceCheck();
		if (oldRsCheck != null) {
			SqlDirectShowGridPlugin showPlugin = new SqlDirectShowGridPlugin();
			// Loads the check again by its primary key and entity type name before
			// SqlDirectShowGridPlugin runs its SQL into the control sqlexecentity.
			DynamicObject rsCheck = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(oldRsCheck.getPkValue(), oldRsCheck.getDynamicObjectType().getName());
			showPlugin.execSql(this.getView(), "sqlexecentity", rsCheck);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Direct result mode replaces the list tabs with the SQL result grid.
		if(this.checkIsDirShowResult()){
			this.querySqlResultData();
			//隐藏结果页签
			this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap1","tabpageap2"});
		}
		//清除个性化设置
		String formId = this.getView().getEntityId();
		// Key for the result detail list's stored per-user setting, made from this form's entity
		// id.
		String configKey = formId +".msplan_checkresult.resultdetialistgridviewap";
		// Cleared for the current user on every bind; the request context's user id is a string
		// and is parsed to a long.
		UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), configKey);
	}

	@Override
	public void initialize() {
		super.initialize();
		//注册创建列表字段监听事件,处理列的显示与标题
		//注册创建列表数据提供器监听事件
		BillList billList = this.getControl(PROP_DETIALRESULTBILLLISTAP);
		// The result detail list gets custom column and data provider handling.
		billList.addCreateListColumnsListener(this);
		billList.addCreateListDataProviderListener(this);

		//业务汇总列表：处理资源检查1-资源检查10动态列的显示值
		BillList billsumList = this.getControl(PROP_SUMBIZBILLLISTAP);
		billsumList.addCreateListColumnsListener(this);
		billsumList.addCreateListDataProviderListener(this);
		// Only dynamic text columns in group check mode are changed; each column's display text is
		// read from the row field named by a check item's pk.
		billsumList.addPackageDataListener(new Consumer<PackageDataEvent>() {
			@Override
			public void accept(PackageDataEvent packageDataEvent) {
				if (packageDataEvent.getSource() instanceof DynamicTextColumnDesc) {
					DynamicTextColumnDesc column = (DynamicTextColumnDesc) packageDataEvent.getSource();
					DynamicObject oldRsCheck = ResourceCheckResultFormPlugin.this.getResourceCheck();
					if(ResourceCheckResultFormPlugin.this.isGroupCheck()) {
						int i = 1;
						DynamicObjectCollection dynamicObjects = oldRsCheck.getDynamicObjectCollection("groupcheckentry");
						if (dynamicObjects == null || dynamicObjects.size() == 0) {
							return;
						}
						Map<String, String> map = new HashMap<>(8);
						for (DynamicObject dynamicObject : dynamicObjects) {
							// Entries without a pk are skipped and do not use up a column number.
							if(dynamicObject.getPkValue()==null){
								continue;
							}
							DynamicObject resourceCheckItem = dynamicObject.getDynamicObject("resourcecheckitem");
							String key = String.valueOf(resourceCheckItem.getPkValue());
							map.put("resourcecheck" + i, key);
							// At most ten entries are mapped, matching columns resourcecheck1 to
							// resourcecheck10.
							if (++i > 10) {
								break;
							}
						}
						// Example: if the second mapped entry's item pk is 123, column
						// resourcecheck2 shows the row's value for field "123".
						map.forEach((key, value) -> {
							if (key.equals(column.getFieldKey())) {
								//获取字段显示值
								packageDataEvent.setFormatValue(packageDataEvent.getRowData().getString(value));
							}
						});

					}


				}
			}
		});


	}

	/**
	 * 创建之前处理资源1-资源10的字段显示
	 */
	public void createListColumns(BeforeCreateListColumnsArgs args) {
		// The result detail list gets reserve-field handling; the business summary list gets group
		// captions first and then the same reserve-field handling.
		List<IListColumn> listColumns = args.getListColumns();
		if (listColumns != null) {
			BillList billList = (BillList) args.getSource();
			if(PROP_DETIALRESULTBILLLISTAP.equals(billList.getKey())) {
				resultdetialistgridviewapInit(listColumns);
			}else if(PROP_SUMBIZBILLLISTAP.equals(billList.getKey())){
				bizresultsumbilllistapInit(listColumns);
				resultdetialistgridviewapInit(listColumns);
			}
		}
	}


	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
		Object source = args.getSource();
		if(source instanceof BillList){
			BillList billList = (BillList)source;
			// The business summary list always gets BizResultSumBillListDataProvider.
			if (PROP_SUMBIZBILLLISTAP.equals(billList.getEntryKey())) {
				args.setListDataProvider(new BizResultSumBillListDataProvider());
			}
			else if(PROP_DETIALRESULTBILLLISTAP.equals(billList.getEntryKey())){
				Map<String,Object> customParams = (Map<String,Object>) this.getView().getFormShowParameter().getShowParameter().getCustomParams();
				String ecsd = (String)customParams.get("resourcecheck_ecsd");
				// The result detail list gets ResultSumBillListDataProvider only when
				// resourcecheck_ecsd is "true" and the check number is one of two; otherwise the
				// default provider stays.
				if(ecsd!=null && "true".equals(ecsd)){
					DynamicObject resourceCheck = this.getResourceCheck();
					if("Bom_Routeintegrity_S".equals(resourceCheck.getString("number")) || "Bom_IntegrityCheck_S".equals(resourceCheck.getString("number"))){
						args.setListDataProvider(new ResultSumBillListDataProvider());
					}
				}
			}
		}
	}

	private void bizresultsumbilllistapInit(List<IListColumn> listColumns){
		DynamicObject oldRsCheck = this.getResourceCheck();
		// Acts only in group check mode: column resourcecheckN takes the name of the Nth
		// groupcheckentry item.
		if(this.isGroupCheck()) {
			int i = 1;
			DynamicObjectCollection dynamicObjects = oldRsCheck.getDynamicObjectCollection("groupcheckentry");
			if(dynamicObjects != null && dynamicObjects.size() > 0) {
				for (DynamicObject dynamicObject : dynamicObjects) {
					for (IListColumn listColumn : listColumns) {
						if (listColumn instanceof DynamicTextListColumn) {
							DynamicTextListColumn column = (DynamicTextListColumn) listColumn;
							if (("resourcecheck" + i).equals(column.getKey())) {
								// 设置标题
								DynamicObject resourceCheckItem = dynamicObject.getDynamicObject("resourcecheckitem");
								listColumn.setCaption(new LocaleString(resourceCheckItem.getString("name")));
							}
						}
					}
					// After the tenth entry i becomes 11, so the hiding loop below does not run.
					if (++i > 10) {
						break;
					}
				}
			}

			// Hides the columns left without an entry; example: three entries leave i at 4, so
			// resourcecheck4 to resourcecheck10 are hidden.
			for (int j = i; j <= 10; j++) {
				for (IListColumn listColumn : listColumns) {
					if (listColumn instanceof DynamicTextListColumn) {
						DynamicTextListColumn column = (DynamicTextListColumn) listColumn;
						if (("resourcecheck" + j).equals(column.getKey())) {
							// 设置隐藏
							listColumn.setVisible(0);
						}
					}
				}
			}
		}
	}


	private void resultdetialistgridviewapInit(List<IListColumn> listColumns) {

		DynamicObject oldRsCheck = this.getResourceCheck();
		// reserve1 to reserve10 are hidden unless a resultfieldentry row marks them shown.
		Set<String> fields = new HashSet<>(10);
		fields.add("reserve1");
		fields.add("reserve2");
		fields.add("reserve3");
		fields.add("reserve4");
		fields.add("reserve5");
		fields.add("reserve6");
		fields.add("reserve7");
		fields.add("reserve8");
		fields.add("reserve9");
		fields.add("reserve10");
		Map<String,String> fieldNameMap = new HashMap<>();
		if(oldRsCheck!=null){
			DynamicObjectCollection dynamicObjects = oldRsCheck.getDynamicObjectCollection("resultfieldentry");
			if(dynamicObjects != null && dynamicObjects.size() > 0) {
				for (DynamicObject dynamicObject : dynamicObjects) {
					//处理隐藏
					Boolean isShow = dynamicObject.getBoolean("isshow");
					//处理遮蔽字段不显示
					String filedtag = dynamicObject.getString("resultfieldflag");
					// A non-empty show name becomes the caption for the column whose key equals
					// the flag.
					String filedShowName = dynamicObject.getString("resultfieldshowname");
					if(filedShowName!=null && !filedShowName.isEmpty() ){
						fieldNameMap.put(filedtag,filedShowName);
					}
					// A shown flag removes the field from the hidden set; any other flag, reserve
					// or not, is added to it.
					if(!isShow){
						//隐藏ffiled中列
						fields.add(filedtag);
					}else{
						fields.remove(filedtag);
					}
				}
			}
		}
		//进行列的过滤
		for (IListColumn listColumn : listColumns) {
			//获取现有的字段key比如fmasterid.number,需要将fmasterid.number 处理成 fmasterid
			String listFieldKey = listColumn.getListFieldKey();
			// Keeps the part before the first dot, so "fmasterid.number" is checked as
			// "fmasterid"; a key that starts with a dot is left whole.
			if(listFieldKey!=null && listFieldKey.indexOf(".")>0){
				listFieldKey = listFieldKey.substring(0, listFieldKey.indexOf("."));
			}
			//根据fields判断是否需要隐藏列
			if(fields.contains(listFieldKey)){
				listColumn.setVisible(0);
			}
			//处理字段显示名称
			if(fieldNameMap.containsKey(listColumn.getListFieldKey())){
				// Captions are looked up by the full list field key, without the dot truncation
				// used for hiding.
				listColumn.setCaption(new LocaleString(fieldNameMap.get(listColumn.getListFieldKey())));
			}
		}
	}
}
