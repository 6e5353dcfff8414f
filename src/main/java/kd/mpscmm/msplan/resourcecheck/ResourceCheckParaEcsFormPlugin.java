/*
 * Builds a form whose input fields are generated at runtime from the parameter rows of an
 * msplan_resourcecheck record, whose id arrives as the custom parameter "id". The two
 * getCheckParaList overloads turn those rows into string maps with entityNumber, key, id, type,
 * name and sometimes pluginpara, and the view-aware one caches them as JSON in the page cache
 * under "checkParaList". loadCustomControlMetas and beforeBindData lay out one field per row
 * inside "contentpanel". getEntityType registers matching non-persisted model properties, and
 * onGetControl supplies the edit control for each generated key. The no-argument getCheckParaList
 * reads the entered values back into a "value" entry, which is pushed to the parent view's page
 * cache when "resourcecheck_ecsd" is "true", or returned to the parent when the btnok operation
 * runs.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckParaUtils;

/**
 * 资源校验，动态创建校验内容界面
 * 
 * */
public class ResourceCheckParaEcsFormPlugin extends AbstractBillPlugIn {

	/**
	 * Resource app name passed to ResManager.loadKDString when the date-range start and end
	 * captions are localized in createDynamicPanel.
	 */
	private static final String APPPARAM = "mpscmm-msplan-formplugin";

	private static final Log log = LogFactory.getLog(ResourceCheckParaEcsFormPlugin.class);

	/**
	 * Supplies the layout metadata for the generated fields. The event source here is the show
	 * parameter rather than a view, so the rows are queried with the overload that does not use
	 * the page cache.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter parameter = (FormShowParameter) e.getSource();
		Object ids = parameter.getCustomParam("id");
		List<Map<String, String>> checkParaList = this.getCheckParaList(ids);
		FlexPanelAp headAp = this.createDynamicPanel(checkParaList);
		Map<String, Object> mapHead = new HashMap<>();
		mapHead.put("id", "contentpanel");
		// Only the "items" of the generated panel's control map are kept, and they are attached
		// under the existing container key "contentpanel", so the fields appear inside that
		// container rather than inside a new "headAp" panel.
		mapHead.put("items", headAp.createControl().get("items"));
		e.getItems().add(mapHead);
	}

	/**
	 * Builds runtime controls from the same rows and appends their children to "contentpanel".
	 * createControlIndex then registers the new controls with the view so they can be found by
	 * key; without it, lookups by the generated keys would not reach them.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object ids = parameter.getCustomParam("id");
		List<Map<String, String>> checkParaList = this.getCheckParaList(ids, getView());

		FlexPanelAp dynamicPanel = this.createDynamicPanel(checkParaList);
		Container myFldPanel = this.getView().getControl("contentpanel");
		myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(myFldPanel.getItems());
	}

	/**
	 * Returns the cached list when "checkParaList" is in the page cache, otherwise queries and
	 * caches it. An empty result is not cached, so an empty list is queried again on every call.
	 * propertyChanged and afterBindData overwrite this cache with maps that also carry "value", so
	 * later reads include those entries.
	 */
	private List<Map<String, String>> getCheckParaList(Object ids, IFormView view) {
		String checkParaLStr = view.getPageCache().get("checkParaList");
		if (checkParaLStr != null) {
			return SerializationUtils.fromJsonString(checkParaLStr, List.class);
		}
		List<Map<String, String>> checkParaList = this.getCheckParaList(ids);
		if (checkParaList != null && checkParaList.size() > 0) {
			this.getView().getPageCache().put("checkParaList", SerializationUtils.toJsonString(checkParaList));
		}

		return checkParaList;
	}

	/**
	 * Loads the header fields checktype, mainentity and checkrange, then reads one map per
	 * parameter row. When no record matches the ids, the result is an empty list. Both "key" and
	 * "id" hold the field number, which is why later code uses them interchangeably.
	 */
	private List<Map<String, String>> getCheckParaList(Object ids) {

		// List of custom parameters
		List<Map<String, String>> checkParaList = new ArrayList<>(8);
		QFilter qFilter = new QFilter("id", "in", ids);
		DynamicObject dyn = QueryServiceHelper.queryOne("msplan_resourcecheck", "checktype,mainentity,checkrange",
				new QFilter[] { qFilter });
		if (dyn != null) {
			String checktype = dyn.getString("checktype");
			String mainentity = dyn.getString("mainentity");
			String checkrange = dyn.getString("checkrange");
			String selectProperties;
			// A checkrange of "B" reads the group entry, whatever the checktype. Any other
			// checkrange selects the entry by checktype.
			if ("B".equals(checkrange)) {
				selectProperties = getSelectProperties();
			} else {
				selectProperties = getSelectProperties(checktype);
			}
			// Rows come back ordered by plugincheckparaentry.seq, and the generated fields follow
			// that order.
			DynamicObjectCollection coll = QueryServiceHelper.query("msplan_resourcecheck", selectProperties,
					new QFilter[] { qFilter }, "plugincheckparaentry.seq");
			if (coll != null) {
				for (DynamicObject checkpara : coll) {
					Map<String, String> checkParaMap = new HashMap<>(8);
					checkParaMap.put("entityNumber", checkpara.getString("checkparentrytargetentity"));
					checkParaMap.put("key", checkpara.getString("checkparafieldnumber"));
					checkParaMap.put("id", checkpara.getString("checkparafieldnumber"));
					checkParaMap.put("type", checkpara.getString("checkparafieldtype"));
					checkParaMap.put("name", checkpara.getString("checkparafieldname"));
					// Marks rows whose target entity differs from the record's main entity. For
					// example, with mainentity "X" and a row target "Y", pluginpara becomes "1".
					// Rows targeting "X" get no pluginpara key at all.
					if (!mainentity.equals(checkpara.getString("checkparentrytargetentity"))) {
						checkParaMap.put("pluginpara", "1");
					}
					checkParaList.add(checkParaMap);
				}
			}
		}
		return checkParaList;
	}

	/**
	 * Aliases the group-entry columns to the same names used by the typed variant, so the loop in
	 * getCheckParaList(Object) reads uniform column names whichever entry is queried.
	 */
	private String getSelectProperties() {

		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("checktype");
		sb.append(",").append("checkparaentrygroup.groupcheckpara as checkparentrytargetentity");
		sb.append(",").append("checkparaentrygroup.groupcheckparanumber as checkparafieldnumber");
		sb.append(",").append("checkparaentrygroup.groupcheckparaname as checkparafieldname");
		sb.append(",").append("checkparaentrygroup.groupcheckparafieldtype as checkparafieldtype");
		return sb.toString();
	}

	/**
	 * Picks the entry to read by checktype: "A" reads checkparaentry, "B" reads sqlcheckparaentry
	 * and "C" reads plugincheckparaentry. Each is aliased to the shared column names. For any
	 * other type, only id and checktype are selected.
	 */
	public String getSelectProperties(String type) {

		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",").append("checktype");
		if ("A".equals(type)) {
			sb.append(",").append("checkparaentry.checkparentrytargetentity as checkparentrytargetentity");
			sb.append(",").append("checkparaentry.checkparafieldnumber as checkparafieldnumber");
			sb.append(",").append("checkparaentry.checkparafieldname as checkparafieldname");
			sb.append(",").append("checkparaentry.checkparafieldtype as checkparafieldtype");
		} else if ("B".equals(type)) {
			sb.append(",").append("sqlcheckparaentry.checkparasqlentity as checkparentrytargetentity");
			sb.append(",").append("sqlcheckparaentry.checkparafieldsqlnumber as checkparafieldnumber");
			sb.append(",").append("sqlcheckparaentry.checkparasqlfieldname as checkparafieldname");
			sb.append(",").append("sqlcheckparaentry.checkparasqlfieldtype as checkparafieldtype");
		} else if ("C".equals(type)) {
			sb.append(",").append("plugincheckparaentry.checkparajavaentity as checkparentrytargetentity");
			sb.append(",").append("plugincheckparaentry.checkparafieldjavanumber as checkparafieldnumber");
			sb.append(",").append("plugincheckparaentry.checkparakjavafieldname as checkparafieldname");
			sb.append(",").append("plugincheckparaentry.checkparajavafieldtype as checkparafieldtype");
		}
		return sb.toString();
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		IFormView formView = (IFormView) e.getSource();
		Object ids = formView.getFormShowParameter().getCustomParam("id");
		List<Map<String, String>> checkParaList = this.getCheckParaList(ids, formView);

		for (Map<String, String> map : checkParaList) {
			switch (map.get("type")) {
			case "A":
				if (map.get("key").equals(e.getKey())) {
					MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
					mulBasedataEdit.setKey(map.get("key"));
					mulBasedataEdit.setView(getView());
					e.setControl(mulBasedataEdit);
				}
				break;
			case "B":
				if (map.get("key").equals(e.getKey())) {
					MulComboEdit mulComboEdit = new MulComboEdit();
					mulComboEdit.setKey(map.get("key"));
					mulComboEdit.setView(getView());
					e.setControl(mulComboEdit);
				}
				break;
			case "C":
				if (map.get("key").equals(e.getKey())) {
					DateRangeEdit dateStartEdit = new DateRangeEdit();
					dateStartEdit.setKey(map.get("key"));
					dateStartEdit.setView(getView());
					// These "_start" and "_end" suffixes must match the ones used in
					// createDynamicPanel and registDynamicProps. That is how the range control
					// binds to the two DateProps registered for the row.
					dateStartEdit.setStartDateFieldKey(map.get("key") + "_start");
					dateStartEdit.setEndDateFieldKey(map.get("key") + "_end");
					e.setControl(dateStartEdit);
				}
				break;
			case "I":
				if (map.get("key").equals(e.getKey())) {
					DateTimeEdit dateEdit = new DateTimeEdit();
					dateEdit.setKey(map.get("key"));
					dateEdit.setView(getView());
					e.setControl(dateEdit);
				}
				break;
			case "D":
				if (map.get("key").equals(e.getKey())) {
					TextEdit textEdit = new TextEdit();
					textEdit.setKey(map.get("key"));
					textEdit.setView(getView());
					e.setControl(textEdit);
				}
				break;
			case "E":
				if (map.get("key").equals(e.getKey())) {
					TextEdit booleanEdit = new TextEdit();
					booleanEdit.setKey(map.get("key"));
					booleanEdit.setView(getView());
					e.setControl(booleanEdit);
				}
				break;
			case "F":
				if (map.get("key").equals(e.getKey())) {
					DecimalEdit bigIntEdit = new DecimalEdit();
					bigIntEdit.setKey(map.get("key"));
					bigIntEdit.setView(getView());
					e.setControl(bigIntEdit);
				}
				break;
			case "G":
				if (map.get("key").equals(e.getKey())) {
					DecimalEdit decimalProp = new DecimalEdit();
					decimalProp.setKey(map.get("key"));
					decimalProp.setView(getView());
					e.setControl(decimalProp);
				}
				break;
			case "H":
				if (map.get("key").equals(e.getKey())) {
					BasedataEdit baseEdit = new BasedataEdit();
					baseEdit.setKey(map.get("key"));
					baseEdit.setView(getView());
					e.setControl(baseEdit);
				}
				break;
			case "U":
				if (map.get("key").equals(e.getKey())) {
					BasedataEdit useOrgEdit = new BasedataEdit();
					useOrgEdit.setKey(map.get("key"));
					useOrgEdit.setView(getView());
					e.setControl(useOrgEdit);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Swaps in a clone of the original entity type that carries the dynamic properties, so the
	 * added properties go onto the copy and the original type object is left unchanged. A failed
	 * clone is rethrown as a KDException.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {

		MainEntityType oldMainType = e.getOriginalEntityType();

		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {

			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
		}

		this.registDynamicProps(newMainType);

		e.setNewEntityType(newMainType);

	}

	/**
	 * Builds one FieldAp per row, using the row's id, key and name as caption, and adds it to a
	 * FlexPanelAp keyed "headAp". setFireUpdEvt(true) makes value edits raise change events, which
	 * reach propertyChanged. Rows with an unknown type code add nothing. A null list yields an
	 * empty panel.
	 */
	private FlexPanelAp createDynamicPanel(List<Map<String, String>> list) {

		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey("headAp");

		if (list != null) {
			for (Map<String, String> map : list) {
				FieldAp fieldAp = new FieldAp();
				fieldAp.setId(map.get("id"));
				fieldAp.setKey(map.get("key"));
				fieldAp.setName(new LocaleString(map.get("name")));
				fieldAp.setFireUpdEvt(true);
				switch (map.get("type")) {
				case "A":
					MulBasedataField ba = new MulBasedataField();
					// The base entity is copied from the source field found by entityNumber and
					// key. If that field is not a basedata field, the multi-basedata field is
					// still added, but with no base entity, name, id or key set on it.
					IDataEntityProperty entryPropertied = ResourceCheckParaUtils.getIDataEntityProperty(map.get("entityNumber"),
							map.get("key"));
					if (entryPropertied instanceof IBasedataField) {
						IBasedataField basedataField = (IBasedataField) entryPropertied;
						ba.setBaseEntityId(basedataField.getBaseEntityId());
						ba.setName(new LocaleString(map.get("name")));
						ba.setId(map.get("id"));
						ba.setKey(map.get("key"));
					}
					fieldAp.setField(ba);
					headPanelAp.getItems().add(fieldAp);
					break;
				case "B":
					MulComboField comboField = new MulComboField();
					comboField.setId(map.get("id"));
					comboField.setKey(map.get("key"));
					IDataEntityProperty comboPropertied = ResourceCheckParaUtils.getIDataEntityProperty(map.get("entityNumber"),
							map.get("key"));
					if (comboPropertied instanceof ComboProp) {
						ComboProp basedataField = (ComboProp) comboPropertied;
						// Copies each value and caption of the source combo field into the new
						// multi-combo, keeping the source order. A source that is not a ComboProp
						// leaves the field with no items.
						List<ValueMapItem> ss = basedataField.getComboItems();
						List<ComboItem> comboItems = new ArrayList<>(8);
						for (ValueMapItem v : ss) {
							ComboItem comboItem = new ComboItem();
							comboItem.setValue(v.getValue());
							comboItem.setCaption(v.getName());
							comboItems.add(comboItem);
						}
						comboField.setItems(comboItems);
					}
					fieldAp.setField(comboField);
					headPanelAp.getItems().add(fieldAp);
					break;
				case "C":
					DateRangeField dateRangeField = new DateRangeField();
					dateRangeField.setId(map.get("id"));
					dateRangeField.setKey(map.get("key"));
					// Start and end captions are the row name formatted into localized templates.
					// When the name is null, no captions are set, but the "_start" and "_end" keys
					// are still assigned.
					if (map.get("name") != null)
					{
						String start = String.format(ResManager.loadKDString("%1$s开始日期", "ResourceCheckParaEcsFormPlugin_01", APPPARAM, new Object[0]), map.get("name"));
						String end = String.format(ResManager.loadKDString("%1$s结束日期", "ResourceCheckParaEcsFormPlugin_02", APPPARAM, new Object[0]), map.get("name"));
						dateRangeField.setStartDateFieldName(start);
						dateRangeField.setEndDateFieldName(end);
					}

					dateRangeField.setStartDateFieldKey(map.get("key") + "_start");
					dateRangeField.setEndDateFieldKey(map.get("key") + "_end");
					fieldAp.setField(dateRangeField);
					headPanelAp.getItems().add(fieldAp);
					break;
				case "I":
					DateTimeField dateField = new DateTimeField();
					dateField.setId(map.get("id"));
					dateField.setKey(map.get("key"));
					fieldAp.setField(dateField);
					headPanelAp.getItems().add(fieldAp);
					break;
				case "D":
					TextField testField = new TextField();
					testField.setId(map.get("id"));
					testField.setMaxLength(999999999);
					testField.setKey(map.get("key"));
					fieldAp.setField(testField);
					headPanelAp.getItems().add(fieldAp);
					break;
				case "E":
					CheckBoxField checkBoxField = new CheckBoxField();
					checkBoxField.setId(map.get("id"));
					checkBoxField.setKey(map.get("key"));
					fieldAp.setField(checkBoxField);
					headPanelAp.getItems().add(fieldAp);
					break;
				case "F":
					BigIntField bigIntField = new BigIntField();
					bigIntField.setId(map.get("id"));
					bigIntField.setKey(map.get("key"));
					fieldAp.setField(bigIntField);
					headPanelAp.getItems().add(fieldAp);
					break;
				case "G":
					DecimalField decimalField = new DecimalField();
					decimalField.setId(map.get("id"));
					decimalField.setKey(map.get("key"));
					// Shows zero values in the decimal field instead of leaving the field blank.
					decimalField.setZeroShow(true);
					fieldAp.setField(decimalField);
					headPanelAp.getItems().add(fieldAp);
					break;
				case "H":

					BasedataField basedataField = new BasedataField();
					IDataEntityProperty entryPropertiedh = ResourceCheckParaUtils.getIDataEntityProperty(map.get("entityNumber"),
							map.get("key"));
					if (entryPropertiedh instanceof IBasedataField) {
						IBasedataField basedataFieldh = (IBasedataField) entryPropertiedh;
						basedataField.setBaseEntityId(basedataFieldh.getBaseEntityId());
						basedataField.setName(new LocaleString(map.get("name")));
						basedataField.setId(map.get("id"));
						basedataField.setKey(map.get("key"));
					}
					fieldAp.setField(basedataField);
					headPanelAp.getItems().add(fieldAp);
					break;

				case "U":
					BasedataField useOrgField = new BasedataField();
					// Type "U" always points at bos_org and does not look up a source field,
					// unlike "H".
					useOrgField.setBaseEntityId("bos_org");
					useOrgField.setId(map.get("id"));
					useOrgField.setKey(map.get("key"));
					useOrgField.setName(new LocaleString(map.get("name")));
					fieldAp.setField(useOrgField);
					headPanelAp.getItems().add(fieldAp);
					break;
				default:
					break;
				}

			}
		}

		return headPanelAp;
	}

	/**
	 * Skipped while the page cache flag "isIgnoreChangeListener" is "true". Only the first entry
	 * of the change set is examined, and nothing happens if the set is empty or the old and new
	 * values are equal.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return; 
		} 
		String proName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet.length <= 0) {
			return;
		}
		Object oldValue = changeSet[0].getOldValue();
		Object newValue = changeSet[0].getNewValue();
		changeSet[0].getRowIndex();
		if (Objects.equals(oldValue, newValue)) {
			return;
		}
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object change = parameter.getCustomParam("resourcecheck_ecsd");
		log.info("resourcecheck_ecsd param:" + change);
		// Only when the opener passed "resourcecheck_ecsd" as "true" are the values pushed up to
		// the parent view.
		if ("true".equals(change)) {
			// Records the new value as a fallback under "init_" plus the property name. A
			// collection value is stored as an empty string, and null stays null. getInitValue
			// reads these entries when a model value is empty.
			this.getView().getPageCache().put("init_" + proName, newValue == null ? null
					: (newValue instanceof DynamicObjectCollection ? "" : newValue.toString()));
			List<Map<String, String>> checkParaList = this.getCheckParaList();
			log.info("resourcecheck_ecsd json:" + SerializationUtils.toJsonString(checkParaList));
			log.info("resourcecheck_ecsd entityId:" + this.getView().getParentView().getEntityId());
			log.info("resourcecheck_ecsd parentviewpageid:" + this.getView().getParentView().getPageId());
			IFormView parentView = this.getView().getParentView();
			// Writes the list with its "value" entries to this view's cache and to the parent's
			// cache under "resourcecheck_ecsd". sendFormAction then sends the pending parent
			// update to the client.
			this.getView().getPageCache().put("checkParaList", SerializationUtils.toJsonString(checkParaList));
			parentView.getPageCache().put("resourcecheck_ecsd", SerializationUtils.toJsonString(checkParaList));
			this.getView().sendFormAction(parentView);
		}
	}

	/**
	 * Runs the same push as propertyChanged once data is bound, without recording any "init_"
	 * values, so the parent holds the initial values before anything is edited.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object change = parameter.getCustomParam("resourcecheck_ecsd");
		log.info("resourcecheck_ecsd param:" + change);
		if ("true".equals(change)) {
			List<Map<String, String>> checkParaList = this.getCheckParaList();
			log.info("resourcecheck_ecsd json:" + SerializationUtils.toJsonString(checkParaList));
			log.info("resourcecheck_ecsd entityId:" + this.getView().getParentView().getEntityId());
			log.info("resourcecheck_ecsd parentviewpageid:" + this.getView().getParentView().getPageId());
			IFormView parentView = this.getView().getParentView();
			this.getView().getPageCache().put("checkParaList", SerializationUtils.toJsonString(checkParaList));
			parentView.getPageCache().put("resourcecheck_ecsd", SerializationUtils.toJsonString(checkParaList));
			this.getView().sendFormAction(parentView);
		}

	}

	/**
	 * Adds one model property per row, each marked dbIgnore so the value lives in the model but is
	 * not persisted. Most properties are named by the row id. "C" adds "<id>_start" and
	 * "<id>_end", and "H" and "U" add an extra "<id>_id" reference property.
	 */
	private void registDynamicProps(MainEntityType newMainType) {

		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object ids = parameter.getCustomParam("id");
		List<Map<String, String>> checkParaList = this.getCheckParaList(ids, getView());

		for (Map<String, String> map : checkParaList) {
			switch (map.get("type")) {
			case "A":
				IDataEntityProperty entryPropertied = ResourceCheckParaUtils.getIDataEntityProperty(map.get("entityNumber"),
						map.get("key"));
				// The multi-basedata property is registered only when the source field is a
				// basedata field. Its element type, named by the row id, is filled with the base
				// entity's properties through ResourceCheckParaUtils, and the field is marked
				// must-input.
				if (entryPropertied instanceof IBasedataField) {
					IBasedataField basedataField = (IBasedataField) entryPropertied;
					DynamicObjectType type = new DynamicObjectType(map.get("id"));
					type.setAlias("");
					type.setDbIgnore(true);
					ResourceCheckParaUtils.registerProperties(type, basedataField.getBaseEntityId());
					MulBasedataProp mulBasedataProp = new MulBasedataProp(map.get("id"), type);
					mulBasedataProp.setMustInput(true);
					mulBasedataProp.setBaseEntityId(basedataField.getBaseEntityId());
					mulBasedataProp.getRefBaseProp().getComplexType();
					newMainType.addProperty(mulBasedataProp);
				}
				break;
			case "B":
				MulComboProp mulComboProp = new MulComboProp();
				mulComboProp.setDbIgnore(true);
				mulComboProp.setName(map.get("id"));
				mulComboProp.setDisplayName(new LocaleString(map.get("name")));
				mulComboProp.setAlias("");
				newMainType.addProperty(mulComboProp);
				break;
			case "C":
				DateProp datestartProp = new DateProp();
				datestartProp.setDbIgnore(true);
				datestartProp.setName(map.get("id") + "_start");
				datestartProp.setDisplayName(new LocaleString(map.get("name")));
				datestartProp.setAlias("");
				newMainType.addProperty(datestartProp);

				DateProp dateendProp = new DateProp();
				dateendProp.setDbIgnore(true);
				dateendProp.setName(map.get("id") + "_end");
				dateendProp.setDisplayName(new LocaleString(map.get("name")));
				dateendProp.setAlias("");
				newMainType.addProperty(dateendProp);
				break;
			case "I":
				DateTimeProp dateProp = new DateTimeProp();
				dateProp.setDbIgnore(true);
				dateProp.setName(map.get("id"));
				dateProp.setDisplayName(new LocaleString(map.get("name")));
				dateProp.setAlias("");
				newMainType.addProperty(dateProp);
				break;
			case "D":
				TextProp textProp = new TextProp();
				textProp.setDbIgnore(true);
				textProp.setName(map.get("id"));
				textProp.setDisplayName(new LocaleString(map.get("name")));
				textProp.setAlias("");
				newMainType.addProperty(textProp);
				break;
			case "E":
				BooleanProp booleanProp = new BooleanProp();
				booleanProp.setDbIgnore(true);
				booleanProp.setName(map.get("id"));
				booleanProp.setDisplayName(new LocaleString(map.get("name")));
				booleanProp.setAlias("");
				newMainType.addProperty(booleanProp);
				break;
			case "F":
				BigIntProp bigIntProp = new BigIntProp();
				bigIntProp.setDbIgnore(true);
				bigIntProp.setName(map.get("id"));
				bigIntProp.setDisplayName(new LocaleString(map.get("name")));
				bigIntProp.setAlias("");
				newMainType.addProperty(bigIntProp);
				break;
			case "G":
				DecimalProp decimalProp = new DecimalProp();
				decimalProp.setDbIgnore(true);
				decimalProp.setName(map.get("id"));
				decimalProp.setDisplayName(new LocaleString(map.get("name")));
				decimalProp.setAlias("");
				decimalProp.setDefaultValue(null);
				newMainType.addProperty(decimalProp);
				break;
			case "H":
				IDataEntityProperty entryPropertiedh = ResourceCheckParaUtils.getIDataEntityProperty(map.get("entityNumber"),
						map.get("key"));
				// The basedata entity comes from the source field's complex type name. The source
				// field is cast without a type check.
				IBasedataField basedataField = (IBasedataField) entryPropertiedh;
				String entity = basedataField.getComplexType().getName();
				BasedataProp basedataProp = new BasedataProp();
				basedataProp.setDbIgnore(true);
				basedataProp.setBaseEntityId(entity);
				basedataProp.setName(map.get("id"));
				basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(entity));
				basedataProp.setDisplayName(new LocaleString(map.get("name")));
				// 该属性存储的id，即npv.set(refIdPropName,pkId)
				String key_ref = map.get("id") + "_id";
				// For an id "abc", the reference property is "abc_id". The basedata property is
				// registered as complex and the id property is added separately, and the object
				// and its key are kept in these two properties.
				DynamicSimpleProperty refIdProp = basedataProp.createRefIDProp();
				refIdProp.setName(key_ref);
				refIdProp.setDbIgnore(true);
				basedataProp.setRefIdProp(refIdProp);
				basedataProp.setRefIdPropName(key_ref);
				newMainType.registerComplexProperty(basedataProp);
				newMainType.addProperty(refIdProp);
				break;
			case "U":
				BasedataProp useOrgProp = new BasedataProp();
				useOrgProp.setDbIgnore(true);
				useOrgProp.setBaseEntityId("bos_org");
				useOrgProp.setName(map.get("id"));
				useOrgProp.setComplexType(EntityMetadataCache.getDataEntityType("bos_org"));
				useOrgProp.setDisplayName(new LocaleString(map.get("name")));
				String key_ref_u = map.get("id") + "_id";
				DynamicSimpleProperty refIdPropU = useOrgProp.createRefIDProp();
				refIdPropU.setName(key_ref_u);
				refIdPropU.setDbIgnore(true);
				useOrgProp.setRefIdProp(refIdPropU);
				useOrgProp.setRefIdPropName(key_ref_u);
				// Same pairing as "H", but the complex type is always bos_org.
				newMainType.registerComplexProperty(useOrgProp);
				newMainType.addProperty(refIdPropU);
				break;
			default:
				break;

			}
		}

	}

	/**
	 * Reads each generated field from the model into the row's "value" entry as a string. When the
	 * model value counts as empty, it falls back to the "init_" entry. The list comes from the
	 * page cache, so the "value" written here is also what later reads and the parent receive.
	 */
	private List<Map<String, String>> getCheckParaList() {

		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object ids = parameter.getCustomParam("id");
		List<Map<String, String>> checkParaList = this.getCheckParaList(ids, getView());
		for (Map<String, String> map : checkParaList) {

			switch (map.get("type")) {
			case "A":
				StringBuilder mulValue = new StringBuilder();
				DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue(map.get("id"));
				if (collection != null) {
					for (DynamicObject dynamicObject : collection) {
						// Each multi-basedata row holds its referenced object under "fbasedataid".
						// Its id is collected, so ids 10 and 20 become "10,20" once the trailing
						// comma is dropped.
						mulValue.append(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
						mulValue.append(",");
					}
				}
				// An empty collection yields "" and therefore the init value instead.
				map.put("value",
						"".equals(mulValue.toString()) ? this.getInitValue(map) : mulValue.substring(0, mulValue.length() - 1));
				break;
			case "H":
				DynamicObject valueH = (DynamicObject) this.getModel().getValue(map.get("id"));
				map.put("value", valueH == null ? this.getInitValue(map) : String.valueOf(valueH.getLong("id")));
				break;
			case "B":
			case "D":
				// For B and D, only an empty string falls back to the init value. A null model
				// value is stored as null.
				String valueB = (String) this.getModel().getValue(map.get("id"));
				map.put("value", "".equals(valueB) ? this.getInitValue(map) : valueB);
				break;

			case "U":
				DynamicObject valueU = (DynamicObject) this.getModel().getValue(map.get("id"));
				map.put("value", valueU == null ? this.getInitValue(map) : String.valueOf(valueU.getLong("id")));
				break;

			case "E":
				Boolean valueE = (Boolean) this.getModel().getValue(map.get("id"));
				map.put("value", valueE == null ? this.getInitValue(map) : valueE.toString());
				break;
			case "F":
				Long valueF = (Long) this.getModel().getValue(map.get("id"));
				// A long of 0 is treated as empty and replaced by the init value.
				map.put("value", valueF == 0 ? this.getInitValue(map) : valueF.toString());
				break;
			case "G":
				BigDecimal valueG = (BigDecimal) this.getModel().getValue(map.get("id"));
				// A null value and any value numerically equal to zero, such as 0.00, both count
				// as empty.
				if (valueG != null && valueG.compareTo(BigDecimal.ZERO) != 0) {
					map.put("value", valueG.toString());
				} else {
					map.put("value", this.getInitValue(map));
				}
				break;
			case "C":
				Date startDate = (Date) this.getModel().getValue(map.get("id") + "_start");
				Date endDate = (Date) this.getModel().getValue(map.get("id") + "_end");
				// With no dates, the init value is used. With only an end date, the init value or
				// "" is used.
				if (startDate == null && endDate == null) {
					map.put("value", this.getInitValue(map));
					break;
				} else if (startDate == null) {
					map.put("value", this.getInitValue(map) != null ? this.getInitValue(map) : "");
					break;
				} else {
					// Joins epoch milliseconds with a dash. A start of 1000 and an end of 5000
					// give "1000-5000", and a start with no end gives "1000-". A stored init value
					// takes precedence over this string.
					String time = startDate.getTime() + "-" + (endDate == null ? "" : "" + endDate.getTime());
					map.put("value", this.getInitValue(map) != null ? this.getInitValue(map) : time);
				}
				break;
			case "I":
				Date valueI = (Date) this.getModel().getValue(map.get("id"));
				// A date-time is stored as its epoch milliseconds.
				map.put("value", valueI == null ? this.getInitValue(map) : String.valueOf(valueI.getTime()));
				break;
			default:
				break;
			}
		}
		return checkParaList;
	}

	/**
	 * Returns the value recorded by propertyChanged under "init_" plus the row id, or null when
	 * none was recorded.
	 */
	private String getInitValue(Map<String, String> map) {
		return this.getView().getPageCache().get("init_" + map.get("id"));
	}

	/**
	 * On the btnok operation, collects the current values and returns JSON to the parent with
	 * "checkParaList" and "useOrg", then closes this view.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String type = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		if ("btnok".equals(type)) {
			List<Map<String, String>> checkParaList = this.getCheckParaList();

			// Stays 0 when there is no "useorg" row or its value is null or empty. A non-numeric
			// value makes Long.parseLong throw NumberFormatException.
			long useOrgId = 0;
			for (Map<String, String> map : checkParaList) {
				if ("useorg".equals(map.get("key"))) {
					String val = map.get("value");
					if (val != null && !val.isEmpty()) {
						useOrgId = Long.parseLong(val);
					}
					// Stops at the first row keyed "useorg", so any later row with the same key is
					// ignored.
					break;
				}
			}

			Map<String, Object> returnMap = new HashMap<>(2);
			returnMap.put("checkParaList", checkParaList);
			returnMap.put("useOrg", useOrgId);
			this.getView().returnDataToParent(SerializationUtils.toJsonString(returnMap));
			this.getView().close();
		}
	}

}
