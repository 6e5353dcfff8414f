/*
 * Drives the editing form of a schedule plan whose tree entry rows each pick an execute rule and
 * carry a child grid of parameter rows. Choosing a rule rebuilds that row's parameters from the
 * algorithm registry, and the parameter text button opens a picker whose result comes back through
 * the "paramdefcallback" close callback. After a successful operation, afterDoOperation routes to
 * the matching handler: immediate run, publish, unpublish, lock release, stop, or opening the
 * linked schedule. Publishing opens a modal calculation-settings form; its "publish" close
 * callback then saves and runs the plan. The page cache carries "currentRow" and "op" between
 * events.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.schedule.enums.ParamTypeEnum;
import kd.mpscmm.msplan.schedule.model.ExecuteRuleModel;
import kd.mpscmm.msplan.schedule.model.SchedulePlanEntityModel;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;
import kd.mpscmm.msplan.schedule.utils.ScheduleUtils;

/**
 * Serves as both the cell-click and the hyperlink listener of the tree entry grid; initialize and
 * registerListener do the registration.
 */
public class SchedulePlanFormPlugin extends AbstractFormPlugin implements CellClickListener, HyperLinkClickListener {

	/**
	 * Records the remote service calls made by send and any error they throw.
	 */
	private Log log = LogFactory.getLog(SchedulePlanFormPlugin.class);
	private final static String ENTITY = "msplan_scheduleplan";
	/**
	 * Operation key under which afterDoreleaseLock releases the plan's data mutex.
	 */
	private final static String MRP_MUTEX_OPERATION_KEY = "edit";
	/**
	 * Entity key used to load the plan and to name the mutex.
	 */
	private final static String MSPLAN_SCHEDULEPLAN = "msplan_scheduleplan";
	/**
	 * IMMEDIATEEXECUTE, UNPUBLISH and PUBLISH are matched against the operate key in
	 * afterDoOperation; PUBLISH is also the close-callback action id that closedCallBack matches
	 * as the literal "publish".
	 */
	private final static String IMMEDIATEEXECUTE = "immediateexecute";
	private static final String UNPUBLISH = "unpublish";
	private final static String PUBLISH = "publish";
	/**
	 * Form id passed as "formId" to the modal that afterDoPublish opens.
	 */
	private final static String MSPLAN_CALSETTING = "msplan_calsetting";
	/**
	 * Key whose value in a resolver's status reply is compared with the rule's start statuses in
	 * send.
	 */
	private final static String STATUS = "status";

	@Override
	public void initialize() {
		super.initialize();
		// Button clicks on both text fields go to click(), which acts only on the pvalue_txt key.
		TextEdit te = this.getControl("planselector");
		te.addButtonClickListener(this);

		TextEdit pv = this.getControl("pvalue_txt");
		pv.addButtonClickListener(this);

		// Cell clicks land in cellClick, which records the clicked row and re-sorts the parameter
		// rows.
		TreeEntryGrid grid = this.getControl("treeentryentity");
		grid.addCellClickListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		EntryGrid entrygrid = this.getControl("treeentryentity");
		// Hyperlink clicks in the same grid land in hyperLinkClick.
		entrygrid.addHyperClickListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int row = evt.getRowIndex();
		String fieldName = evt.getFieldName();
		// Only the lognumber column opens a document; hyperlinks in other columns are ignored.
		if ("lognumber".equals(fieldName)) {
			showPage(row);
		}
	}

	// 打开单据
	private void showPage(int row) {
		// The row's execute rule names the target entity through logentity.number; a row with no
		// rule opens nothing.
		DynamicObject executerule = (DynamicObject) this.getModel().getValue("executetrule", row);
		if (executerule == null) {
			return;
		}
		String pageNumber = executerule.getString("logentity.number");
		String billno = (String) this.getModel().getValue("lognumber", row);
		BillShowParameter parameter = new BillShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setStatus(OperationStatus.VIEW);
		// An empty instance is created only to inspect the entity type's properties and is not
		// saved.
		DynamicObject dynamicObject = ORM.create().newDynamicObject(pageNumber);

		// The log number is matched against billno when the entity has that field, otherwise
		// against number.
		IDataEntityProperty property_billno = dynamicObject.getDataEntityType().getProperties().get("billno");

		parameter.setFormId(pageNumber);
		if (property_billno != null) {
			DynamicObject query = QueryServiceHelper.queryOne(pageNumber, "id",
					new QFilter[] { new QFilter("billno", "=", billno) });
			if (query != null) {
				parameter.setPkId(query.getLong("id"));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("不存在相关数据", "SchedulePlanFormPlugin_2",
						"mpscmm-msplan-formplugin", new Object[0]));
			}
		} else {
			IDataEntityProperty property_number = dynamicObject.getDataEntityType().getProperties().get("number");
			if (property_number != null) {
				DynamicObject query = QueryServiceHelper.queryOne(pageNumber, "id",
						new QFilter[] { new QFilter("number", "=", billno) });
				if (query != null) {
					parameter.setPkId(query.getLong("id"));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("不存在相关数据", "SchedulePlanFormPlugin_2",
							"mpscmm-msplan-formplugin", new Object[0]));
				}
			} else {
				this.getView().showTipNotification("");
			}
		}
		// Runs on every branch, so when no matching record is found the tip is shown and the form
		// opens with no primary key set.
		this.getView().showForm(parameter);
	}

	public void beforeBindData(EventObject e) {
		// The filter setting and the row order are applied before binding, so the first display
		// already shows both.
		super.beforeBindData(e);

		disableFilter();
		subentryentityPseqAsc();

	}

	protected void disableFilter() {
		// Only the logstatustxt column has its grid filter turned off; other columns keep their
		// settings.
		EntryGrid entryGrid = this.getControl("treeentryentity");
		List<Control> controls = entryGrid.getControls();
		for (Control control : controls) {
			if ("logstatustxt".equals(control.getKey())) {
				entryGrid.setColumnProperty(control.getKey(), "filter", false);
			}
		}
	}

	/**
	 * 子体初始化按参数seq升序排列
	 */
	private void subentryentityPseqAsc() {
		// Bubble-sorts the parameter rows by pseq through moveEntryRowDown, so the model itself is
		// reordered. Example: pseq 3,1,2: pass one swaps at j=0 to give 1,3,2, then at j=1 to give
		// 1,2,3. The second pass finds nothing to swap.
		DynamicObjectCollection entry = this.getModel().getEntryEntity("subentryentity");
		if (entry != null && entry.size() > 0) {
			int i = 0;
			int j = 0;
			// Each pass leaves the largest remaining pseq at the end, so the inner range shrinks
			// by i; a single row skips both loops.
			for (i = 0; i < entry.size() - 1; i++) {
				for (j = 0; j < entry.size() - 1 - i; j++) {
					int req = entry.get(j).getInt("pseq");
					int req2 = entry.get(j + 1).getInt("pseq");
					if (req > req2) {
						this.getModel().moveEntryRowDown("subentryentity", j);
					}

				}
			}
			// The grid is refreshed once, after every move is done.
			this.getView().updateView("subentryentity");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		// Returns early on a null event or a blank property name; otherwise each change in the set
		// is handled separately.
		if (event == null) {
			return;
		}

		super.propertyChanged(event);
		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
		if (StringUtils.isBlank(propertyName)) {
			return;
		}

		ChangeData[] changeDatas = event.getChangeSet();
		// One event can carry changes on several rows, and each change keeps its own row index.
		for (ChangeData changeData : changeDatas) {
			propertyChanged(changeData, propertyName);
		}

	}

	private void propertyChanged(ChangeData changeData, String propertyName) {
		Object oldObject = changeData.getOldValue();
		Object newObject = changeData.getNewValue();
		DynamicObject dataEntity = changeData.getDataEntity();

		// Values whose string forms match ignoring case, such as "abc" and "ABC", count as
		// unchanged. A null on either side is always treated as a change.
		if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
			// 无修改 返回
			return;
		}

		int rowIndex = changeData.getRowIndex();
		// Changing the execute rule rebuilds that row's parameter rows.
		if ("executetrule".equals(propertyName)) {
			executetrule(rowIndex);
		}

		// Clearing the parameter text also clears pvalue and sets the first entry of the
		// pvalue_large_tag JSON to null; for example {"bd_x":[1,2]} becomes {"bd_x":null}. The tag
		// is read without a row index but written at rowIndex.
		if ("pvalue_txt".equals(propertyName)) {
			String value = (String) newObject;
			if (value == null || value.length() == 0) {
				this.getModel().setValue("pvalue", null, rowIndex);
				String large = (String) this.getModel().getValue("pvalue_large_tag");
				if (large != null && large.length() > 0) {
					Map<String, List<Long>> map = (Map<String, List<Long>>) SerializationUtils.fromJsonString(large,
							Map.class);

					Map.Entry<String, List<Long>> next = map.entrySet().iterator().next();
					next.setValue(null);

					this.getModel().setValue("pvalue_large_tag", SerializationUtils.toJsonString(map), rowIndex);
				}
			}
		}

	}

	/**
	 * Always clears the tree row's parameter rows first. With a rule set, it appends one row for
	 * each visible registry parameter of the rule's resolver. With no rule, the row is left with
	 * no parameters. The grid is refreshed in both cases.
	 */
	private void executetrule(int rowIndex) {
		DynamicObject executetrule = (DynamicObject) this.getModel().getValue("executetrule", rowIndex);
		if (executetrule != null) {
			// 先删除所有行
			this.deleteSubEntryAllRow(rowIndex);

			// The resolver id of the rule selects the mrp_algoregister record whose entries become
			// parameters.
			Long fresolver = (Long) executetrule.getLong("fresolver.id");
			QFilter qFilter = new QFilter("id", "=", fresolver);
			// Entries flagged ishide are left out, so hidden registry parameters never reach the
			// form.
			qFilter.and(new QFilter("entryentity.ishide", "=", false));
			// 获取子体基础信息
			// 再赋值
			DynamicObject treeentryentityDyn = (DynamicObject) this.getModel().getEntryRowEntity("treeentryentity",
					rowIndex);
	        DynamicObjectCollection subentryentityDynColl = treeentryentityDyn.getDynamicObjectCollection("subentryentity");

	        // Sorting by entryentity.seq makes the new rows come out with ascending pseq.
	        DataSet ds = QueryServiceHelper.queryDataSet("SchedulePlanFormPlugin", "mrp_algoregister",
					"id, " + "entryentity,entryentity.ptype,entryentity.pentity,entryentity.pentity.number,"
					+ "entryentity.pname,entryentity.seq,entryentity.pvalue_txt,entryentity.pvalue,entryentity.pvalue_large_tag",
				new QFilter[] {qFilter}, "entryentity.seq");
	        Throwable error = null;
	        try {
	        	for (Row row : ds) {
	 				// Each setValue after addNew targets the new last row, at index size-1, under
	 				// parent row rowIndex.
	 				subentryentityDynColl.addNew();// 添加子体
	 				String ptype = row.getString("entryentity.ptype");
					this.getModel().setValue("pruletype", ptype, subentryentityDynColl.size() - 1, rowIndex);
					// 专门针对基础资料
					if (ptype != null && ParamTypeEnum.BASEDATA.getParamType().equals(ptype)) {
						this.getModel().setValue("pentity", row.getString("entryentity.pentity.number"),
								subentryentityDynColl.size() - 1, rowIndex);
					}

					this.getModel().setValue("pname", row.getString("entryentity.pname"),
							subentryentityDynColl.size() - 1, rowIndex);
					this.getModel().setValue("pseq", row.getInteger("entryentity.seq"),
							subentryentityDynColl.size() - 1, rowIndex);
					this.getModel().setValue("pvalue_txt", row.getString("entryentity.pvalue_txt"),
							subentryentityDynColl.size() - 1, rowIndex);
					this.getModel().setValue("pvalue", row.getString("entryentity.pvalue"),
							subentryentityDynColl.size() - 1, rowIndex);

					String basedatavalue = row.getString("entryentity.pvalue_large_tag");
					this.getModel().setValue("pvalue_large_tag", basedatavalue, subentryentityDynColl.size() - 1, rowIndex);
					// For multi-value parameters, the key of the first JSON entry is a form id,
					// and its bos_entityobject record, loaded from cache, becomes pentity.
					if (basedatavalue != null && basedatavalue.length() > 0) {
						Map<String, List<Long>> map = (Map<String, List<Long>>) SerializationUtils
								.fromJsonString(basedatavalue, Map.class);
						String formId = map.entrySet().iterator().next().getKey();
						this.getModel().setValue("pentity", BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_entityobject"),
								subentryentityDynColl.size() - 1, rowIndex);
					}
				}
			} catch (Throwable t) {
				// Keeps the original failure so that a failure in close() can be attached to it as
				// suppressed instead of replacing it.
				error = t;
				throw t;
			} finally {
				// The DataSet is closed whether the loop ends normally or throws.
				if (ds != null) {
					if (error != null) {
						try {
							ds.close();
						} catch (Throwable closeError) {
							error.addSuppressed(closeError);
						}
					} else {
						ds.close();
					}
				}
			}
		} else {
			this.deleteSubEntryAllRow(rowIndex);
		}
		// 处理完提供给view
		this.getView().updateView("subentryentity");
	}

	/*
	 * 删除treeentryentity的subentryentity子体所有行 参数：rowIdx-treeentryentity的
	 * subentryentity子体所在的主体行
	 */
	private void deleteSubEntryAllRow(int rowIdx) {
		// 得到treeentryentity实体
		DynamicObject treeentryentityDyn = (DynamicObject) this.getModel().getEntryRowEntity("treeentryentity", rowIdx);
		// 取treeentryentity的subentryentity子体字段集合
		DynamicObjectCollection subentryentityDynColl = treeentryentityDyn
				.getDynamicObjectCollection("subentryentity");
		// Rows are removed from the last index down so the indices still to be removed stay valid;
		// for size 3 it removes 2, then 1, then 0.
		int size = subentryentityDynColl.size();
		if (size == 0) {
			return;
		}
		for (int i = size; i > 0; i--) {
			// 删除treeentryentity的subentryentity子体所有行
			subentryentityDynColl.remove(i - 1);
		}
	}

	public void click(EventObject evt) {
		// The key is lowercased before it is compared, so only the pvalue_txt button opens the
		// picker, and only for the first selected parameter row.
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		if ("pvalue_txt".equals(key)) {// 执行选择参数
			EntryGrid entryGrid = this.getView().getControl("subentryentity");
			int[] rowIdx = entryGrid.getSelectRows();
			if (rowIdx.length == 0) {
				return;
			}
			pValueTxtClick(rowIdx[0]);
		}
	}

	/**
	 * The plan id is read once, and each branch runs only when the operation returned a result
	 * that reports success.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		OperationResult result = e.getOperationResult();
		String key = e.getOperateKey();
		Long id = (Long) this.getModel().getValue("id");
		boolean isSuccess = result != null && result.isSuccess();
		if (isSuccess && IMMEDIATEEXECUTE.equals(key)) {
			// 立即执行
			afterDoImmediateexecute(e, id);
		} else if (isSuccess && PUBLISH.equals(key)) {
			// 发布
			afterDoPublish(e, id);
		} else if (isSuccess && UNPUBLISH.equals(key)) {
			// 取消发布
			afterDoUnPublish(e, id);
		} else if (isSuccess && "releaselock".equals(key)) {
			// 释放锁
			afterDoreleaseLock(e, id);
		} else if (isSuccess && "immediatestop".equals(key)) {
			// 立即终止
			afterDoimmediateStop(e, id);
		} else if (isSuccess && "selectlog".equals(key)) {
			// 查看调度计划
			afterDoselectLog(e, id);
		}
	}

	private void afterDoselectLog(AfterDoOperationEventArgs e, Long id) {
		// Opens, read-only in a new main tab, the sch_schedule record whose primary key is stored
		// in the plan's planid field.
		BillShowParameter param = new BillShowParameter();
		param.setPkId(this.getModel().getValue("planid"));
		param.setFormId("sch_schedule");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setBillStatus(BillOperationStatus.VIEW);
		param.setStatus(OperationStatus.VIEW);

		this.getView().showForm(param);
	}

	/*
	 * 参数赋值出来页面---点击事件
	 */
	private void pValueTxtClick(int rowindex) {
		// Reads the picked row's pentity, pruletype and pvalue. For type "I" the pvalue_large_tag
		// JSON is passed instead of pvalue. The picker's result comes back through closedCallBack
		// under "paramdefcallback".
		FormShowParameter parameter = new FormShowParameter();
		DynamicObject pentity = ((DynamicObject) this.getModel().getEntryEntity("subentryentity").get(rowindex))
				.getDynamicObject("pentity");
		String paramType = ((DynamicObject) this.getModel().getEntryEntity("subentryentity").get(rowindex)).getString("pruletype");
		String value = ((DynamicObject) this.getModel().getEntryEntity("subentryentity").get(rowindex)).getString("pvalue");
		if("I".equals(paramType)){
			value = ((DynamicObject) this.getModel().getEntryEntity("subentryentity").get(rowindex))
					.getString("pvalue_large_tag");
		}
		ScheduleUtils.setInitParameter(parameter, paramType, value, pentity, true);
		parameter.setCloseCallBack(new CloseCallBack(this, "paramdefcallback"));
		this.getView().showForm(parameter);
	}

	/*
	 * 获取分录的选中行
	 */
	private int getSelectRows(String key) {
		// Returns the first selected row of the given grid, or -1 when nothing is selected.
		EntryGrid grid = this.getView().getControl(key);
		int[] i = grid.getSelectRows();
		if (i.length > 0) {
			return i[0];
		}
		return -1;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Handles two callbacks: the calculation-settings modal under "publish", and the parameter
		// picker under "paramdefcallback".
		Object returnData = evt.getReturnData();
		if ("publish".equals(evt.getActionId())) {
			Map<String, Object> csettings = (Map<String, Object>) evt.getReturnData();
			if (null == csettings || csettings.isEmpty()) {
				return;
			}
			// Only op 0 acts: it stores "save" under "op" in the page cache, then saves and runs
			// the plan. Other op values do nothing.
			Integer action = (Integer) csettings.get("op");
			switch (action) {
			case 0: // 保存->计算
				getPageCache().put("op", "save");
				save(csettings);
				break;
			default:
				break;
			}
		} // 参数赋值
		else if (StringUtils.equals(evt.getActionId(), "paramdefcallback") && returnData != null) {
			// The picker result is written to whichever parameter row is selected now; with no
			// selection it is dropped.
			int srowIdx = getSelectRows("subentryentity");
			if (srowIdx < 0) {
				return;
			}

			Map<String, Object> dataMap = (Map<String, Object>) returnData;

			Object returnDataMap = dataMap.get("returnData");
			// 返回的参数信息为Map时才处理
			if (returnDataMap instanceof Map) {
				Map<String, Object> param = (Map<String, Object>) returnDataMap;

				String type = (String) param.get("type");
				String paramValue = (String) param.get("paramvalue");

				DynamicObject row = (DynamicObject) this.getModel().getEntryEntity("subentryentity").get(srowIdx);
				// For "basedata", the returned id goes into pvalue and the returned number is used
				// as a form id to load pentity. For "mulbasedata", the JSON goes into
				// pvalue_large_tag, and display text over 30 characters is cut to 30 plus "..."; a
				// 45-character text keeps its first 30. Any other type stores the same text in
				// both fields.
				if ("basedata".equals(type)) {
					Map<String, Object> basedatavalue = (Map<String, Object>) param.get("basedatavalue");
					if (basedatavalue != null) {
						row.set("pvalue", basedatavalue.get("id"));
						String formId = (String) basedatavalue.get("number");
						row.set("pentity", BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_entityobject"));
					}
					row.set("pvalue_txt", paramValue);
				} else if ("mulbasedata".equals(type)) {
					String basedatavalue = (String) param.get("basedatavalue");
					row.set("pvalue_large_tag", basedatavalue);
					if(paramValue.length()>30) {
						row.set("pvalue_txt", paramValue.substring(0, 30) + "...");
					}else {
						row.set("pvalue_txt", paramValue);
					}
				} else {
					row.set("pvalue_txt", paramValue);
					row.set("pvalue", paramValue);
				}

				// Values are set on the row object directly, so the grid is refreshed explicitly.
				this.getView().updateView("subentryentity");
			}

		}
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		// Stores the clicked row index, as a string, under "currentRow" for the planselector and
		// executetrule columns. Every cell click also re-sorts the parameter rows.
		if ("planselector".equals(evt.getFieldKey()) || "executetrule".equals(evt.getFieldKey())) {
			// 第几行执行规则
			getPageCache().put("currentRow", String.valueOf(evt.getRow()));
		}
		subentryentityPseqAsc();
	}

	/**
	 * Left empty; the CellClickListener interface requires it.
	 */
	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	/**
	 * Checks run in this order: an empty jobid skips the task check; a sch_task in status BEGIN
	 * for the job blocks the run; then each rule's resolver is asked for its status; only then is
	 * a schedule job created.
	 */
	private void afterDoImmediateexecute(AfterDoOperationEventArgs e, Object id) {
		// 立即执行
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, MSPLAN_SCHEDULEPLAN);
		String jobId = obj.getString("jobid");
		// 存在运行中的调度任务则不能再执行
		if (!jobId.isEmpty()) {
			QFilter qf1 = new QFilter("job.id", "=", jobId);
			QFilter qf2 = new QFilter("status", "=", "BEGIN");
			if (QueryServiceHelper.exists("sch_task", new QFilter[] { qf1, qf2 })) {
				getView().showTipNotification(ResManager.loadKDString("综合执行方案正在运行中。不能执行。",
						"SchedulePlanListPlugin_24", "mpscmm-msplan-formplugin", new Object[0]));
				return;
			}
		}

		if (!checkRunCondition(obj)) {
			return;
		}

		ScheduleUtils.createScheduleJob(obj.getPkValue(), getView());
	}

	private Boolean checkRunCondition(DynamicObject obj) {
		// Converts the tree rows to models and stops at the first rule that reports it is running.
		DynamicObjectCollection treeentryentity = obj.getDynamicObjectCollection("treeentryentity");
		List<SchedulePlanEntityModel> list = ScheduleUtils.initSchedulePlanEntityModel(treeentryentity);

		// 检查运行条件
		for (SchedulePlanEntityModel rule : list) {
			if (!this.send(rule)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rules with no log id or no resolver status id pass unchecked. Algotype "5" calls
	 * invokeService with src as the cloud. Other algotypes call invokeBizService with the
	 * lowercased cloud, except that appid "iscb" maps the cloud to "isc". An exception is only
	 * logged, and the rule passes.
	 */
	private Boolean send(SchedulePlanEntityModel rule) {
		try {
			Long logid = rule.getLogid();
			ExecuteRuleModel fresolverStatusModel = rule.getFresolverstatusModel();
			if (logid == null || logid == 0 || fresolverStatusModel.getId() == null) {
				return true;
			}
			String cloud = fresolverStatusModel.getCloud().toLowerCase();

			Object result;

			if ("5".equals(fresolverStatusModel.getAlgotype())) {
				cloud = fresolverStatusModel.getSrc();
				log.info("check invokeBizService cloud:" + cloud + ",Appid:" + fresolverStatusModel.getAppid()
						+ ",Triggerevent:" + fresolverStatusModel.getTriggerevent() + ",getMethod:"
						+ fresolverStatusModel.getMethod());

				result = DispatchServiceHelper.invokeService(cloud, fresolverStatusModel.getAppid(),
						fresolverStatusModel.getTriggerevent(), fresolverStatusModel.getMethod(),
						new Object[] { rule.getLogid() });
			} else {
				log.info("check invokeBizService cloud:" + cloud + ",Appid:" + fresolverStatusModel.getAppid()
						+ ",Triggerevent:" + fresolverStatusModel.getTriggerevent() + ",getMethod:"
						+ fresolverStatusModel.getMethod());
				if ("iscb".equals(fresolverStatusModel.getAppid())) {
					cloud = "isc";
				}
				result = DispatchServiceHelper.invokeBizService(cloud, fresolverStatusModel.getAppid(),
						fresolverStatusModel.getTriggerevent(), fresolverStatusModel.getMethod(),
						new Object[] { rule.getLogid() });
			}
			Map<String, Object> resultmap = (Map<String, Object>) result;
			// A reply without a status passes. Otherwise the status must not be one of the
			// comma-separated start statuses; with "A,B" and a status of "B" the run is blocked,
			// and the plan entity name is shown in the tip.
			if (resultmap.get(STATUS) != null) {
				Set<String> startstatus = new HashSet<String>(
						Arrays.asList(fresolverStatusModel.getStartstatus().split(",")));
				if (startstatus.contains(resultmap.get(STATUS))) {
					getView().showTipNotification(String.format(ResManager.loadKDString("%s正在运行中。不能执行。",
							"SchedulePlanListPlugin_25", "mpscmm-msplan-formplugin", new Object[0]),
							fresolverStatusModel.getPlanentity()));
					return false;
				}
			}
		} catch (Exception e) {
			log.warn("invokeBizService error" + e.getMessage());
		}
		return true;
	}

	/**
	 * Opens the calculation-settings form as a modal, passing the plan's id and status. Closing it
	 * with op 0 leads through closedCallBack to save.
	 */
	private void afterDoPublish(AfterDoOperationEventArgs e, Object id) {
		// 打开计算设置界面
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, MSPLAN_SCHEDULEPLAN);

		Map<String, Object> para = new HashMap<String, Object>();
		para.put("formId", MSPLAN_CALSETTING);
		para.put("id", obj.getPkValue());
		para.put("bstatus", obj.getString("status"));

		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.setCloseCallBack(new CloseCallBack(this, PUBLISH));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * Acts only on a published plan: it clears the flag, unreleases the plan, clears its logs and
	 * run status, saves and refreshes. A plan that is already unpublished is left untouched.
	 */
	private void afterDoUnPublish(AfterDoOperationEventArgs e, Object id) {
		// 1. 停用后台,清除状态和运行日志 2. 更新状态
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, MSPLAN_SCHEDULEPLAN);
		if (obj.getBoolean("ispublished")) {
			obj.set("ispublished", false);
			CalSetingUtils.unrelease(obj);
			ScheduleUtils.clearLogAndStatus(obj, true);// 清除日志
			SaveServiceHelper.update(obj);
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * The mutex is released even when runstatus is "A". In that case the user gets the message
	 * telling them to stop the plan first, instead of the success notice.
	 */
	private void afterDoreleaseLock(AfterDoOperationEventArgs e, Object id) {
		StringBuilder error = new StringBuilder();
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, MSPLAN_SCHEDULEPLAN, "id,number,runstatus");
		if ("A".equals(obj.getString("runstatus"))) {// 检查运行状态
			error.append(String.format(ResManager.loadKDString("综合方案执行“%1$s”状态为运行中，请先终止计划。%2$s",
					"SchedulePlanListPlugin_13", "mpscmm-msplan-formplugin", new Object[0]), obj.getString("number"),
					"\n"));
		}
		MutexFactory.createDataMutex().release(id.toString(), MSPLAN_SCHEDULEPLAN, MRP_MUTEX_OPERATION_KEY);
		if (error.length() != 0) {
			getView().showMessage(error.toString());
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("释放成功", "SchedulePlanListPlugin_14",
					"mpscmm-msplan-formplugin", new Object[0]));
		}
	}

	/**
	 * disableSingleJob collects its messages in error; the plan is then saved and the form
	 * refreshed whether or not stopping succeeded.
	 */
	private void afterDoimmediateStop(AfterDoOperationEventArgs e, Object id) {
		StringBuilder error = new StringBuilder();
		DynamicObject DynamicObject = BusinessDataServiceHelper.loadSingle(id,
				EntityMetadataCache.getDataEntityType(MSPLAN_SCHEDULEPLAN));

		this.disableSingleJob(DynamicObject, error);
		SaveServiceHelper.update(DynamicObject);
		getView().invokeOperation("refresh");
		if (error.length() > 0) {
			getView().showMessage(
					ResManager.loadKDString("终止存在失败", "SchedulePlanListPlugin_18", "mpscmm-msplan-formplugin", new Object[0]),
					error.toString(), MessageTypes.Default);
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("终止成功。", "SchedulePlanListPlugin_23", "mpscmm-msplan-formplugin", new Object[0]));
		}
	}

	// 终止后台任务
	private boolean disableSingleJob(DynamicObject obj, StringBuilder error) {
		// Only a plan whose runstatus is "A" can be stopped, and it must have a jobid. Messages
		// are separated by a line break only when error already holds text. When a BEGIN task
		// exists for the job it is stopped. The plan's runstatus is then set to "D", and every
		// tree row's log status text is set to the manual-stop text.
		String jobId = obj.getString("jobid");
		String planEntityId = obj.getString("planid");
		String billno = obj.getString("number");
		JobDispatcherProxy job = new JobDispatcherProxy();
		// 仅运行中（A）的方案允许终止
		String status = obj.getString("runstatus");
		if (!"A".equals(status)) {
			if (error.length() > 0) {
				error.append("\r\n");
			}
			String msg = ResManager.loadKDString("运行状态不为运行中，不允许终止运算。", "SchedulePlanListPlugin_20", "mpscmm-msplan-formplugin", new Object[0]);
			error.append(msg);
			return false;
		}

		if (jobId.isEmpty()) {
			if (error.length() > 0) {
				error.append("\r\n");
			}
			error.append(String.format(ResManager.loadKDString("%s: 未找到后台调度任务。", "SchedulePlanListPlugin_21",
					"mpscmm-msplan-formplugin", new Object[0]), billno));
			return false;
		}
		//找到taskid
		 DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_task", "taskid",
				 new QFilter[] { new QFilter("job", "=", jobId), new QFilter("status", "=", "BEGIN") });
		if(taskname!=null) {
			TaskInfo taskinfo = job.queryTask(taskname.getString("taskid"));
			job.stopTask(taskinfo.getId());
		}
		obj.set("runstatus", "D");
		DynamicObjectCollection dynCollection = obj.getDynamicObjectCollection("treeentryentity");
		for (DynamicObject dyn : dynCollection) {
			dyn.set("logstatustxt",
					ResManager.loadKDString("手工终止", "SchedulePlanListPlugin_28", "mpscmm-msplan-formplugin", new Object[0]));
		}
		return false;
	}

	/**
	 * Reloads the plan by the form's current id, so ScheduleUtils.saveAndRun works on stored data
	 * together with the returned settings. It then refreshes the form and reports success.
	 */
	private void save(Map<String, Object> csetting) {
		DynamicObject o = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), MSPLAN_SCHEDULEPLAN);

		ScheduleUtils.saveAndRun(o, csetting);

		this.getView().invokeOperation("refresh");

		this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "SchedulePlanListPlugin_4",
				"mpscmm-msplan-formplugin", new Object[0]));
	}
}
