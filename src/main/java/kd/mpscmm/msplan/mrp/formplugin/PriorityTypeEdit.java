/*
 * Form plugin for a priority type whose entry rows each define one priority element. Each row has
 * a type (number, date or entity), an element object and chosen fields. Clicking the field cell
 * opens the msplan_fielddimension picker for the row's element object, and closedCallBack writes
 * the picked keys and labels back into elementval and elementfield; changing the type or object
 * clears those two cells. Save and submit are blocked while an entity-type row lacks its object.
 * After a successful save or submit, the priority table is created or widened, and every priority
 * model of this type has its entry rebuilt to match these rows.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.formplugin.prioritymodel.MsplanPriorityModelEditPlugin;

public class PriorityTypeEdit extends AbstractFormPlugin {

	/* 类型   */
	private static final String TYPE = "elementtype";

	/* 数据实体 */
	private static final String ENTRY = "entryentity";

	/* 优先级对象 */
	private static final String OBJECT = "elementobject";

	/* 序号 */
	private static final String SEQ = "seq";

	/* 错误提示 */
	private static final String FORMID = "msplan_verify_tips";

	/* 错误信息 */
	private static final String ERRORMESSAGE = "errorMsg";

	/* 标题 */
	private static final String TITLE = "title";

	/* 数字类型 */
	private static final String Num_Type = "0";

	/* 日期类型 */
	private static final String Date_Type = "1";

	/* 实体类型 */
	private static final String Entity_Type = "2";

	/**
	 * Action id that routes the field picker's return value to closedCallBack.
	 */
	private static final String SPSELECTDIMENSION_CALLBACK = "spselectdimension_callback";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only elementfield gets a click listener here, so click reacts to that cell alone.
		this.addClickListeners(new String[] { "elementfield" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String name = control.getKey();
		if ("elementfield".equals(name)) {
			int row = getModel().getEntryCurrentRowIndex(ENTRY);
			// The picker needs an element object to list its fields; without one, a tip names the
			// row 1-based, so index 0 is shown as row 1.
			if (getModel().getValue(OBJECT) != null) {
				DynamicObject elementObject = (DynamicObject) getModel().getValue(OBJECT);
				String billNumber = elementObject.getString("number");
				// The row's current selection is passed as fieldKeyValues, an empty string when
				// nothing has been picked yet.
				String selectField = "";
				if (getModel().getValue("elementval", row) != null) {
					selectField = (String) getModel().getValue("elementval", row);
				}
				openSelectDimensionView(billNumber, selectField, SPSELECTDIMENSION_CALLBACK);
			}else {
				String message = String.format(ResManager.loadKDString("详细信息中第%1$s行的要素对象为空，请先维护要素对象数据。",
						"PriorityTypeEdit_9", "mpscmm-msplan-formplugin", new Object[0]), row+1);
				this.getView().showTipNotification(message);
			}
		}
	}

	/**
	 * Opens the field picker modally for entity number billNumber; the close callback tagged with
	 * callBackActionId brings the result back to closedCallBack.
	 */
	private void openSelectDimensionView(String billNumber, String selectField, String callBackActionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msplan_fielddimension");
		showParameter.getCustomParams().put("entityId", billNumber);
		showParameter.getCustomParams().put("fieldKeyValues", selectField);
		showParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		// A blank or non-map return leaves the row unchanged.
		if (StringUtils.isBlank(returnData) || !(returnData instanceof Map)) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		if (SPSELECTDIMENSION_CALLBACK.equals(actionId)) {
			// The row written is the entry's current row, the one whose cell was clicked.
			int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
			@SuppressWarnings("unchecked")
			Map<String, String> data = (Map<String, String>) returnData;
			// Keys become the stored value and values the shown text, e.g. {a=X, b=Y} gives
			// elementval "a,b" and elementfield "X；Y" with the full-width separator.
			String keys = String.join(",", data.keySet());
			String jsonData = String.join("；", data.values());
			getModel().setValue("elementval", keys, rowIndex);
			getModel().setValue("elementfield", jsonData, rowIndex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldName = e.getProperty().getName();
		int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY);
		if (TYPE.equals(fieldName)) {
			String elementType = "";
			// Earlier field picks do not fit a new type, so both cells are cleared first.
			getModel().setValue("elementfield", "", rowIndex);
			getModel().setValue("elementval", "", rowIndex);
			if (getModel().getValue(TYPE, rowIndex) != null) {
				elementType = (String) getModel().getValue(TYPE, rowIndex);
			}
			// Entity rows default prioritydefine to "0" (define priority); number, date or empty
			// types default to "1" (sort).
			if (StringUtils.isNotBlank(elementType) && (Entity_Type).equals(elementType)) {
				getModel().setValue("prioritydefine", "0", rowIndex);
			} else {
				getModel().setValue("prioritydefine", "1", rowIndex);
			}

			// The combo options are rebuilt on each type change: sort "1", step "2" and define
			// priority "0".
			List<ComboItem> lists = new ArrayList<>(3);
			lists.add(new ComboItem(
					new LocaleString(
							ResManager.loadKDString("排序", "PriorityTypeEdit_6", "mpscmm-msplan-formplugin", new Object[0])),
					"1"));
			lists.add(new ComboItem(
					new LocaleString(
							ResManager.loadKDString("步长", "PriorityTypeEdit_7", "mpscmm-msplan-formplugin", new Object[0])),
					"2"));
			lists.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("定义优先级", "PriorityTypeEdit_8", "mpscmm-msplan-formplugin", new Object[0])),
					"0"));

			ComboEdit comboEdit = (ComboEdit) getControl("prioritydefine");
			comboEdit.setComboItems(lists);

		} else if (OBJECT.equals(fieldName)) {
			// A new element object makes the old field picks meaningless, so both cells are
			// cleared.
			getModel().setValue("elementfield", "", rowIndex);
			getModel().setValue("elementval", "", rowIndex);
			if(getModel().getValue(OBJECT, rowIndex) != null) {
				
				DynamicObject elementObj = (DynamicObject) getModel().getValue(OBJECT, rowIndex);
				// The object's id is used as the entity key for the metadata lookup.
				String entityId = elementObj.getString("id");
				MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
				// Objects lacking a number or name property are rejected: the tip names the
				// 1-based row and the object is reset to null.
				if (mainEntityType.findProperty("number") == null || mainEntityType.findProperty("name") == null) {
					String message = String.format(
							ResManager.loadKDString("详细信息中%1$s行要素对象不包含编码(number)，名称(name)字段，请重新选择。\n",
									"PriorityTypeEdit_4", "mpscmm-msplan-formplugin", new Object[0]),
							rowIndex+1);
					this.getView().showTipNotification(message);
					getModel().setValue(OBJECT, null, rowIndex);
				}
			}

		} else if ("elementfield".equals(fieldName)) {
            // Emptying the shown text also drops the stored keys, so the two cells stay paired.
            if(getModel().getValue("elementfield", rowIndex) == null
					|| StringUtils.isBlank(getModel().getValue("elementfield", rowIndex))) {
				getModel().setValue("elementval", "", rowIndex);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// Only Save and Submit are checked; other operations pass through.
		if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
			DynamicObjectCollection coll = getModel().getEntryEntity(ENTRY);
			List<Integer> bdLis = new ArrayList<>(3);
			for (DynamicObject priority : coll) {

				int seq = priority.getInt(SEQ);
				String type = priority.getString(TYPE);
				// A null type becomes "" so the switch on a string cannot throw and falls to
				// default.
				type = null == type ? "" : type;
				switch (type) {
				
					// Entity rows without an element object are recorded by seq; date and number
					// rows fall through to default and are not checked.
					case Entity_Type:
						if (priority.get(OBJECT) == null)
							bdLis.add(seq);
						break;
					case Date_Type:

					case Num_Type:

					default:
						break;
				}
			}
			StringBuilder sb = new StringBuilder();

			if (bdLis.size() > 0) {
				// The seq list is formatted with its toString, e.g. rows 2 and 5 appear as "[2,
				// 5]" in the message.
				sb.append(String.format(
						ResManager.loadKDString("<br>详细信息中第%s行实体要素类型对应的要素对象不能为空。<br>",
								"PriorityTypeEdit_0", "mpscmm-msplan-formplugin", new Object[0]),
						bdLis));
			}
			if (sb.length() > 0) {
				showErrorForm(e, sb.toString());
			}
		}
	}

	/**
	 * Cancels the pending operation and shows the message in the modal msplan_verify_tips form
	 * under the priority type title; an empty message does nothing.
	 */
	private void showErrorForm(BeforeDoOperationEventArgs e, String errormessage) {
		if (errormessage.length() > 0) {
			// 取消操作
			e.setCancel(true);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(FORMID);
			showParameter.setCustomParam(ERRORMESSAGE, errormessage);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam(TITLE, ResManager.loadKDString("优先级类型定义", "PriorityTypeEdit_3",
					"mpscmm-msplan-formplugin", new Object[0]));
			this.getView().showForm(showParameter);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Runs only after a successful save or submit, so the type has an id to name the table and
		// to filter the models.
		if (("submit".equals(e.getOperateKey()) || "save".equals(e.getOperateKey()))
				&& e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			createPriorityTable();
			ORM orm = ORM.create();
			// Loads every priority model that references this type; all of them are written
			// together at the end.
			DynamicObjectCollection models = orm.query("msplan_priority_model",
					new QFilter[] { new QFilter("prioritytype", "=", getModel().getValue("id")) });
			for (DynamicObject model : models) {

				// 同步优先级定义的详细信息到优先级模板
				DynamicObjectCollection entrys = model.getDynamicObjectCollection("entryentity");
				// Model rows are keyed by elementname; with a repeated name only the last such row
				// is kept in the map, so earlier ones are neither renumbered nor removed.
				Map<String, DynamicObject> relateFields = new HashMap<>(entrys.size());
				for (DynamicObject entry : entrys) {
					relateFields.put(entry.getString("elementname"), entry);
				}
				// seq follows the order of this form's rows, e.g. form rows A, B with model rows
				// B, C give a new A with seq 1, the existing B with seq 2, and C removed.
				int seq = 1;
				for (DynamicObject entry : getModel().getEntryEntity("entryentity")) {

					// remove both finds the match and marks it as kept; a matched row keeps its
					// own fields and only gets a new seq.
					DynamicObject old = relateFields.remove(entry.getString("elementname"));
					if (old != null) {
						old.set("seq", seq++);
						continue;
					}
					// An element the model lacks gets a new row copying id, name, type, sort,
					// object and validity range.
					DynamicObject newRow = entrys.addNew();
					newRow.set("seq", seq++);
					newRow.set("elementid", entry.get("id"));
					String elementname = entry.getString("elementname");
					newRow.set("elementname", elementname);
					String elementType = entry.getString("elementtype");
					newRow.set("elementtype", elementType);
					String sort = entry.getString("sort");
					newRow.set("sort", sort);
					String elementObject = "";
					if (entry.get("elementobject") != null) {
						DynamicObject entity = entry.getDynamicObject("elementobject");
						elementObject = entity.getString("id");
						newRow.set("elementobject", elementObject);
						// The new row points at the priority definition with this type and element
						// object; when several match, the last one read wins, and with none
						// prioritydefine stays unset.
						QFilter typeFilter = new QFilter("prioritytype", "=",
								getModel().getDataEntity().getLong("id"));
						QFilter entityFilter = new QFilter("elementobject", "=", elementObject);
						DataSet dataSet = QueryServiceHelper.queryDataSet(
								MsplanPriorityModelEditPlugin.class.getName(), "msplan_priority_define",
								"id, elementname, elementobject", new QFilter[] { typeFilter, entityFilter }, null);

						try {
							while (dataSet.hasNext()) {
								Row row = dataSet.next();
								newRow.set("prioritydefine", row.getLong("id"));
							}
						} finally {
							if (dataSet != null) {
								dataSet.close();
							}
						}

					}

					newRow.set("validfrom", entry.get("validfrom"));
					newRow.set("validend", entry.get("validend"));

				}
				// Model rows whose element no longer appears on this form are dropped.
				for (DynamicObject entry : relateFields.values()) {
					entrys.remove(entry);
				}
			}
			// One update writes all loaded models with their changed entries.
			orm.update(models);
		}
	}

	/**
	 * The demand priorities of a type are kept in the table T_MRP_<type id>: an id, the group and
	 * the weight, then the columns of each element, numbered by its place in the entry (number:
	 * material and quantity range; date: period unit and range; entity: the record).
	 */
	private void createPriorityTable() {
		// E.g. id 123 gives T_MRP_123; IF NOT EXISTS makes repeated saves leave an existing table
		// as it is.
		String table = "T_MRP_" + getModel().getDataEntity().getLong("id");
		DB.execute(new DBRoute("scm"), "CREATE TABLE IF NOT EXISTS " + table + " (fid BIGINT PRIMARY KEY, fgroupid BIGINT, fweight DECIMAL(23,10))");
		// i is the row's position and advances for every row, including types with no columns, so
		// suffixes match entry order; e.g. rows number, entity add fmaterial0, fstartnumber0,
		// fendnumber0 and fpriority1.
		int i = 0;
		for (DynamicObject entry : getModel().getEntryEntity(ENTRY)) {
			String type = entry.getString(TYPE);
			String[] columns = Num_Type.equals(type) ? new String[] {"fmaterial" + i + " BIGINT", "fstartnumber" + i + " DECIMAL(23,10)", "fendnumber" + i + " DECIMAL(23,10)"}
					: Date_Type.equals(type) ? new String[] {"fcombounit" + i + " VARCHAR(20)", "fstartdate" + i + " INT", "fenddate" + i + " INT"}
					: Entity_Type.equals(type) ? new String[] {"fpriority" + i + " BIGINT"} : new String[0];
			for (String column : columns) {
				// Each column is added only when missing, so a re-save skips existing ones;
				// nothing here drops columns.
				DB.execute(new DBRoute("scm"), "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column);
			}
			i++;
		}
	}
}
