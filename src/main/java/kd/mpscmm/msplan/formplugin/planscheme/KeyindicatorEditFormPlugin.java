/*
 * Drives the edit form of a key indicator bill whose data-source grid mirrors separate
 * mrp_resource_dataconfig records linked to the bill through their cgnumber field. On bind, the
 * grid is filled from those records, or from a copied bill's records when a copyId parameter is
 * present. Clicking a row's filter description opens a modal condition dialog, and its JSON result
 * is stored with a readable description built here. Save and Submit are validated first, then rows
 * are written back inside a transaction after success. Row deletions and bill deletion pass a
 * reference check and hand ids to the after-operation step through the page cache keys "delIds"
 * and "delCgnumber". Changing the type field toggles panels and resets defaults.
 */
package kd.mpscmm.msplan.formplugin.planscheme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.common.enums.KeyIndicatorAggTypeEnum;
import kd.mpscmm.common.enums.KeyIndicatorTypeEnum;

/**
 * Listens to grid cell clicks and to F7 selection on the mapping field. The before- and
 * after-operation handlers share state only through the page cache, so both halves of an operation
 * must run in the same page session.
 */
public class KeyindicatorEditFormPlugin extends AbstractBillPlugIn implements ItemClickListener, BeforeF7SelectListener,
    CellClickListener {

  /**
   * Entity key of the data-source records. Queries, saves, deletes, reference checks and code-rule
   * numbering all use it.
   */
  private static final String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";
  private static final String FILTERDESCDS = "filterdescds";
  private static final String FILTERVALUEDS = "filtervalueds";
  private static final String ENTRYENTITYDS = "entryentityds";
  private static final String BILLFIELDTRANSFERDS = "billfieldtransferds";
  private static final String SRCBILLDS = "srcbillds";
  /**
   * Column keys for the batch row setter in initEntryentityds; their order must match the Object[]
   * built there. For example, index 5 "filtervalueds" receives filter_tag and index 6
   * "filterdescds" receives its translated description.
   */
  private static final String[] fields = {"idds", "numberds", "nameds", "billfieldtransferds",
      "srcbillds", "filtervalueds",
      "filterdescds", "createrds", "createdateds", "modifierds",
      "modifydateds","issystemdesign"};

  private static final String TYPE = "type";
  private static final String EDITABLE = "editable";
  private static final String FORMULA = "formula";
  private static final String UNITTYPE = "unittype";
  private static final String DEFAULTUNIT = "defaultunit";
  /**
   * Panel shown only for the system-calculation type; DETAIL_PANEL below is shown only for the
   * system-fetch type.
   */
  private static final String SYSCALC_PANEL = "syscalcap";
  private static final String DETAIL_PANEL = "flexpanelap";
  private static final String AGGTYPE = "aggtype";

  /**
   * Passes setDefaults=true so a type preset on a brand-new bill also applies that type's default
   * values.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    String typeValue = (String) this.getModel().getValue(TYPE);
    if (StringUtils.isNotEmpty(typeValue)) {
      applyTypeLinkage(typeValue, true);
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
  }

  /**
   * Loads the grid before the type linkage runs. Defaults are not applied here, so the stored
   * formula, unit and aggregation of a saved bill are kept.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    initEntryentityds();
    String typeValue = (String) this.getModel().getValue(TYPE);
    if (StringUtils.isNotEmpty(typeValue)) {
      applyTypeLinkage(typeValue);
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // 为明细菜单控件增加点击监听事件
    EntryGrid entryGrid = this.getView().getControl(ENTRYENTITYDS);
    // Controls may be missing from the layout, so listeners are added only when the control
    // exists.
    if (entryGrid != null) {
      entryGrid.addCellClickListener(this);
    }
    if (this.getControl(BILLFIELDTRANSFERDS) != null) {
      BasedataEdit billfieldtransferds = (BasedataEdit) this.getControl(BILLFIELDTRANSFERDS);
      billfieldtransferds.addBeforeF7SelectListener(this);
    }
  }

  /**
   * Only the filter description column reacts. A mapping must be chosen first, because the
   * condition dialog needs the mapping's source entity to list its fields.
   */
  public void cellClick(CellClickEvent e) {
    String fieldKey = e.getFieldKey();
    int row = e.getRow();
    if (FILTERDESCDS.equals(fieldKey)) {
      DynamicObject bill = (DynamicObject) this.getModel().getValue(BILLFIELDTRANSFERDS, row);
      if (bill == null) {
        this.getView().showTipNotification(
            ResManager.loadKDString("请先填写实体字段映射编码。",
                "KeyindicatorEditFormPlugin_9", "mpscmm-msplan-formplugin",
                new Object[0]));
        return;
      }
      openConditionSet(row, bill);
    }
  }

  /**
   * Opens the condition dialog modally. The row index is passed in and comes back in the return
   * data, so the callback knows which row to update. The "number" key is only sent when a mapping
   * is given.
   */
  private void openConditionSet(int row, DynamicObject bill) {
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("mrp_getdatacondition_set");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCloseCallBack(new CloseCallBack(this, "conditionsetcallback"));
    Map<String, Object> params = new HashMap<>(16);
    Object filterds = this.getModel().getValue(FILTERVALUEDS, row);
    String status = (String) this.getModel().getValue("status");
    String number = null;

    if (bill != null) {
      number = bill.getString("srcbill.number");
      params.put("number", number);
    }

    params.put("filter", filterds);
    params.put("row", row);
    params.put("status", status);
    fsp.setCustomParams(params);
    this.getView().showForm(fsp);
  }

  /**
   * Expects the returned map to hold "filter" (JSON), "number" (source entity key) and "row" as an
   * Integer. The description is rebuilt from the returned entity number rather than re-read from
   * the row.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent event) {
    super.closedCallBack(event);
    if ("conditionsetcallback".equals(event.getActionId())) {
      Map<String, Object> data = (Map<String, Object>) event.getReturnData();
      if (data != null) {
        String filter = (String) data.get("filter");
        String number = (String) data.get("number");
        int row = ((Integer) data.get("row"));
        String filterDesc = translateJsonString(filter, number);
        this.getModel().setValue(FILTERVALUEDS, filter, row);
        this.getModel().setValue(FILTERDESCDS, filterDesc, row);
      }
    }
  }

  /**
   * Returns null when the JSON or the entity key is blank, so such rows get an empty description.
   * The readable text comes from convertFilterCondition. Text over 2000 characters is cut to 1990
   * and "..." is added, giving 1993 characters.
   */
  protected String translateJsonString(String filters, String number) {

    if (StringUtils.isBlank(filters) || StringUtils.isBlank(number)) {
      return null;
    }
    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(
        filters, FilterCondition.class);
    String filterStr = "";
    MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);

    filterStr = convertFilterCondition(filterCondition, mainType);


    FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
    UserService userService = new UserService();
    fb.setUserService(userService);
    fb.buildFilter(false);

    if (filterStr.length() > 2000) {
      filterStr = filterStr.substring(0, 1990);
      filterStr = filterStr + "...";
    }
    return filterStr;
  }

  /**
   * Renders each filter row on its own and joins them with the localized "or" or "and" word. The
   * row counter is compared with the list size so that no connector follows the last row. Rows are
   * changed in place: brackets are restored afterwards, but formula rows stay rewritten in the
   * caller's condition.
   */
  protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {

    List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
    Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
    StringBuilder filterStr = new StringBuilder();
    // One list and one condition are reused; each holds a single row while FilterBuilder renders
    // it, and the list is cleared afterwards.
    List<SimpleFilterRow> filterRow = new ArrayList(16);
    FilterCondition fc = new FilterCondition();
    int row = 1;
    int size = simpleFilterRows.size();
    while (simpleFilterRowIterator.hasNext()) {
      SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
      String leftBracket = simpleFilterRow.getLeftBracket();
      String rightBracket = simpleFilterRow.getRightBracket();
      // Brackets are blanked so the single-row FilterBuilder output carries none. The saved
      // brackets are then put around the rendered text by hand and restored onto the row at the
      // end of the loop.
      simpleFilterRow.setLeftBracket("");
      simpleFilterRow.setRightBracket("");
      String logicDesc = "";
      String logic = simpleFilterRow.getLogic();
      // A logic value of "1" joins this row to the next with "or"; any other value, including
      // null, joins it with "and".
      if ("1".equals(logic)) {
        logicDesc = ResManager.loadKDString("或者",
            "KeyindicatorEditFormPlugin_14", "mpscmm-msplan-formplugin",
            new Object[0]);
      } else {
        logicDesc = ResManager.loadKDString("并且",
            "KeyindicatorEditFormPlugin_15",
            "mpscmm-msplan-formplugin", new Object[0]);
      }

      String fieldName = simpleFilterRow.getFieldName();

      List<FilterValue> filterValues = simpleFilterRow.getValue();
      UserService userService = new UserService();

      // Formula rows are marked by a field name ending in "_mmc_formula" and must carry at least
      // one value. Their first value holds the expression text.
      if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {

        String value = filterValues.get(0).getValue() == null ? "" :
            (String) filterValues.get(0).getValue();

        fieldName = fieldName.replaceAll("_mmc_formula", "");

        // Example: field "qty_mmc_formula" with value "\"@this\" > 5" becomes field "qty" and
        // value "qty > 5", then "qty <formula word> qty > 5" after the concat below.
        if (value.contains("@this")) {
          value = value.replaceAll("\"@this\"", fieldName);
        }

        // Runs of whitespace collapse to single spaces so the split below yields one token per
        // word and no empty tokens.
        value = value.replaceAll("\\s+", " ");
        value = fieldName.concat(" ").concat(ResManager.loadKDString("计算公式",
            "KeyindicatorEditFormPlugin_16",
            "mpscmm-msplan-formplugin", new Object[0])).concat(" ").concat(value);

        filterStr.append(leftBracket);
        if (value.length() > 0) {

          // Each space-separated token that names a property of the entity is replaced by that
          // property's display name. Operators and literals are copied unchanged, each followed by
          // a space.
          String[] strlen = value.split(" ");

          // 字段标识替换为显示名称
          for (String str : strlen) {
            DynamicProperty dynamicProperty = mainType.getProperty(str);
            if ((dynamicProperty != null) && (dynamicProperty.getDisplayName() != null)) {

              String displayName = dynamicProperty.getDisplayName().toString();
              filterStr.append(displayName).append(' ');
            } else {
              filterStr.append(str).append(' ');
            }
          }
        }

        if (size == row) {
          filterStr.append(rightBracket).append(' ');
        } else {
          filterStr.append(rightBracket).append(' ').append(logicDesc).append(' ');
        }


        // The formula row in the passed-in condition is rewritten: compare type "37", the stripped
        // field name and no values.
        simpleFilterRow.setCompareType("37");
        simpleFilterRow.setFieldName(fieldName);
        simpleFilterRow.setValue(new ArrayList<>(0));

      } else {
        filterRow.add(simpleFilterRow);

        fc.setFilterRow(filterRow);
        // Non-formula rows are rendered by the platform FilterBuilder against the entity metadata,
        // one row at a time.
        FilterBuilder fb = new FilterBuilder(mainType, fc, false);
        fb.setUserService(userService);
        fb.buildFilter(false);

        filterRow.clear();

        if (size == row) {
          filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket)
              .append(' ');
        } else {
          filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket)
              .append(logicDesc).append(' ');
        }
      }

      simpleFilterRow.setLeftBracket(leftBracket);
      simpleFilterRow.setRightBracket(rightBracket);

      row++;
    }

    return filterStr.toString();
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {

    // Only the first entry of the change set is read, so only its row index and values are
    // handled.
    String name = e.getProperty().getName();
    ChangeData[] changeData = e.getChangeSet();
    Object newValue = changeData[0].getNewValue();
    Object oldValue = changeData[0].getOldValue();
    int row = changeData[0].getRowIndex();

    switch (name) {
      case BILLFIELDTRANSFERDS:
        // Stored filters refer to fields of the previous source entity, so both the JSON and its
        // description are cleared whenever the mapping changes.
        this.getModel().setValue(FILTERDESCDS, null, row);
        this.getModel().setValue(FILTERVALUEDS, null, row);
        String srcbillName = "";
        if (oldValue != null) {
          DynamicObject oldtransferds = (DynamicObject) oldValue;
          srcbillName = oldtransferds.getString("srcbill.name");
        }
        // Rule for the name: it is overwritten with the new source entity name only when empty or
        // still equal to the old source name. For example, with old source "Plan order", a name of
        // "Plan order" is replaced but a name of "My source" is kept.
        String nameds = (String) this.getModel().getValue("nameds", row);
        if (newValue != null) {
          DynamicObject billfieldtransferds = (DynamicObject) newValue;
          this.getModel().setValue(SRCBILLDS, billfieldtransferds.get("srcbill.id"), row);
          // 如果数据源名称不为空，且数据源名称不等于原实体字段映射的源实体名称，则不默认填充数据源名称。
          if (!StringUtils.isEmpty(nameds) && !StringUtils.equals(nameds, srcbillName)) {
            break;
          }
          this.getModel().setValue("nameds", billfieldtransferds.get("srcbill.name"), row);
        } else {
          // 实体字段映射清空时，清除按原源实体名称默认填充的数据源名称。
          if (StringUtils.isNotEmpty(nameds)) {
            if (StringUtils.equals(nameds, srcbillName)) {
              this.getModel().setValue("nameds", null, row);
            }
          }
        }
        break;

      case TYPE:
        String typeValue = (String) newValue;
        // A user-driven type change also resets the dependent fields, unlike the bind-time call.
        applyTypeLinkage(typeValue, true);
        break;
      default:
        break;
    }
  }

  /**
   * Builds an id-to-number map of the deleted rows that already point to a saved record. Unsaved
   * rows with no idds are left out. If any of those records is referenced, the whole deletion is
   * cancelled; otherwise their ids join the pending set in the page cache.
   */
  @Override
  public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    super.beforeDeleteRow(e);
    int[] rows = e.getRowIndexs();
    Map<Object, String> mapObj = new HashMap<>(16);
    for (int row : rows) {
      DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("idds", row);
      if (dynamicObject != null) {
        mapObj.put(dynamicObject.getPkValue(), (String) this.getModel().getValue("numberds", row));
      }
    }
    String message = baseDataCheckRefrence(mapObj);
    if (StringUtils.isNotEmpty(message)) {
      this.getView().showTipNotification(message);
      e.setCancel(true);
    } else {
      Set<Object> delIds = null;
      // Ids from earlier deletions in the same session are read back and merged, so several
      // deletions before one save are all applied. The set is consumed and cleared by
      // syncResourceDataconfigData.
      String idsStr = this.getPageCache().get("delIds");
      if (StringUtils.isNotEmpty(idsStr)) {
        delIds = SerializationUtils.fromJsonString(idsStr, HashSet.class);
      }
      if (delIds == null) {
        delIds = new HashSet<>(16);
      }
      if (!mapObj.isEmpty()) {
        delIds.addAll(mapObj.keySet());
      }
      this.getPageCache().put("delIds", SerializationUtils.toJsonString(delIds));
    }
  }

  @Override
  public void afterAddRow(AfterAddRowEventArgs e) {
    super.afterAddRow(e);
    EntryProp prop = e.getEntryProp();
    String key = prop.getName();
    // Only the data-source grid gets numbering. A row that already has a number keeps it.
    if (ENTRYENTITYDS.equals(key)) {
      RowDataEntity[] rowDataEntities = e.getRowDataEntities();
      for (RowDataEntity rowData : rowDataEntities) {
        int row = rowData.getRowIndex();
        String numberds = (String) this.getModel().getValue("numberds", row);
        if (StringUtils.isEmpty(numberds)) {
          this.getModel().setValue("numberds", getDataSourceNumber(), row);
        }
      }
    }
  }

  /**
   * Asks the code rule of the data-source entity for the next number, using a new blank object as
   * context. On failure the error is shown and "" is returned, so the row is left without a
   * number.
   */
  protected String getDataSourceNumber() {
    try {
      return CodeRuleServiceHelper.getNumber(MRP_RESOURCE_DATACONFIG,
          BusinessDataServiceHelper.newDynamicObject(MRP_RESOURCE_DATACONFIG), null);
    } catch (Exception ex) {
      this.getView().showErrorNotification(ex.getMessage());
      return "";
    }

  }

  /**
   * Chooses which bill's records to load: the current bill's own primary key wins over copyId. For
   * example, copying bill 100 into a new bill with key 0 loads bill 100's records; once the copy
   * has its own key, that key is used. Nothing is loaded when the grid is absent or both ids are
   * 0.
   */
  private void initEntryentityds() {
    Long cgnumberId = 0L;
    Long copyId = (Long) this.getView().getFormShowParameter().getCustomParam("copyId");
    if (copyId != null && copyId != 0L) {
      cgnumberId = copyId;
    }
    Long id = (Long) this.getModel().getDataEntity().getPkValue();
    if (id != null && id != 0L) {
      cgnumberId = id;
    }
    EntryGrid entryentityds = (EntryGrid) this.getView().getControl(ENTRYENTITYDS);
    if (entryentityds == null) {
      return;
    }
    if (cgnumberId == 0L) {
      return;
    }
    // Existing rows are removed before reloading, so repeated calls, such as the one after each
    // save, do not duplicate rows.
    this.getModel().deleteEntryData(ENTRYENTITYDS);
    QFilter cgnumberfilter = new QFilter("cgnumber", "=", cgnumberId);
    DynamicObjectCollection resourceDataconfig = QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG,
        "id,number,name,billfieldtransfer,billfieldtransfer.srcbill.id,billfieldtransfer.srcbill.number,filter_tag,creator.id,createtime,modifier.id,modifytime,issystemdesign",
        new QFilter[] {cgnumberfilter}, "number");
    if (resourceDataconfig != null && !resourceDataconfig.isEmpty()) {
      AbstractFormDataModel model = (AbstractFormDataModel) entryentityds.getModel();
      TableValueSetter vs = new TableValueSetter(fields);
      // Rows are created in one batch inside begin/end init, and the data-changed flag is reset
      // afterwards, so loading alone does not mark the form as modified.
      model.beginInit();
      for (DynamicObject dynamicObject : resourceDataconfig) {
        Long idds = dynamicObject.getLong("id");
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        Long billfieldtransfer = dynamicObject.getLong("billfieldtransfer");
        String filter = dynamicObject.getString("filter_tag");
        String srcbillId = dynamicObject.getString("billfieldtransfer.srcbill.id");
        String srcbillNumber = dynamicObject.getString("billfieldtransfer.srcbill.number");
        Long creator = dynamicObject.getLong("creator.id");
        Date createtime = dynamicObject.getDate("createtime");
        Long modifier = dynamicObject.getLong("modifier.id");
        Date modifytime = dynamicObject.getDate("modifytime");
        boolean issystemdesign = dynamicObject.getBoolean("issystemdesign");
        // Records without modifier or modify time show their creator and create time instead.
        if (modifier == null || modifier == 0L) {
          modifier = creator;
        }
        if (modifytime == null) {
          modifytime = createtime;
        }
        // For a copy, each row gets id 0 and a fresh number, so saving inserts new records instead
        // of updating the source bill's records. Creator and modifier become 0 and both times
        // become now.
        if (copyId != null && copyId != 0L) {
          idds = 0L;
          number = getDataSourceNumber();
          creator = 0L;
          createtime = new Date();
          modifier = 0L;
          modifytime = new Date();
        }
        vs.addRow(
            new Object[] {idds, number, name, billfieldtransfer, srcbillId, filter,
                translateJsonString(filter, srcbillNumber), creator, createtime, modifier, modifytime,
                issystemdesign});
      }
      model.batchCreateNewEntryRow(ENTRYENTITYDS, vs);
      model.endInit();
      this.getModel().setDataChanged(false);
      this.getView().updateView(ENTRYENTITYDS);
    }
  }

  /**
   * Required by CellClickListener; double clicks do nothing.
   */
  public void cellDoubleClick(CellClickEvent e) {
  }

  /**
   * Required by BeforeF7SelectListener; the mapping picker is opened without extra filtering.
   */
  public void beforeF7Select(BeforeF7SelectEvent e) {
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    // The four checks run in order and each may cancel. None tests for an earlier cancel, so later
    // checks still run and may show their own notice.
    if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
      validateSysFetchDataconfigEntry(e);
      validateResourceData(e);
      validateEditableSrcbill(e);
      validateNonSysFetchDataconfigRef(e);
    } else if (e.getSource() instanceof Delete) {
      // Deleting a saved bill is blocked when any of its data-source records is referenced.
      // Otherwise the bill id is parked in the page cache so the linked records are removed only
      // after the delete succeeds.
      Long id = (Long) this.getModel().getDataEntity().getPkValue();
      if (id != null && id != 0L) {
        QFilter cgnumberfilter = new QFilter("cgnumber", "=", id);
        DynamicObjectCollection resourceDataconfigs = QueryServiceHelper.query(
            MRP_RESOURCE_DATACONFIG,
            "id,number", new QFilter[] {cgnumberfilter});
        if (resourceDataconfigs != null && !resourceDataconfigs.isEmpty()) {
          Map<Object, String> mapObj = resourceDataconfigs.stream().collect(
              Collectors.toMap(p -> p.getLong("id"), p -> p.getString("number")));
          String message = baseDataCheckRefrence(mapObj);
          if (StringUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(message);
            e.setCancel(true);
          } else {
            this.getPageCache().put("delCgnumber", String.valueOf(id));
          }
        }
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    // 保存、提交时同步更新数据源。
    if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
      if (e.getOperationResult().isSuccess()) {
        // Sync and cleanup share one transaction. Any exception is shown to the user and marks the
        // transaction for rollback, so partial writes of records are undone.
        TXHandle h = TX.required();
        try {
          try {
            syncResourceDataconfigData();
            String typeValue = (String) this.getModel().getValue(TYPE);
            // Bills of any type other than system fetch keep no data-source records, so every
            // record linked to this bill is removed after syncing.
            // validateNonSysFetchDataconfigRef has already checked that none is referenced.
            if (!KeyIndicatorTypeEnum.SYS_FETCH.getValue().equals(typeValue)) {
              deleteResourceDataconfigByCgnumber((Long) this.getModel().getDataEntity().getPkValue());
            }
          } catch (Exception ex) {
            this.getView().showMessage(ex.getMessage(), ex.getMessage(), MessageTypes.Default);
            h.setRollback(true);
          }
        } finally {
          if (h != null) {
            h.close();
          }
        }
        // copyId is dropped so the reload reads the records saved for this bill rather than the
        // copied bill's records.
        this.getView().getFormShowParameter().getCustomParams().remove("copyId");
        initEntryentityds();
      }
    } else if (e.getSource() instanceof Delete) {
      // The cache entry is removed whether or not the delete succeeded, so a failed delete cannot
      // leave a stale id for a later one.
      String cgnumberStr = this.getPageCache().get("delCgnumber");
      this.getPageCache().remove("delCgnumber");
      if (e.getOperationResult().isSuccess() && StringUtils.isNotEmpty(cgnumberStr)) {
        deleteResourceDataconfigByCgnumber(Long.valueOf(cgnumberStr));
      }
    }
  }

  /**
   * Splits rows into saved ones (idds set) and new ones. It then runs three checks, each of which
   * cancels and stops on failure: no number repeats within the grid, no new number exists among
   * stored records, and no saved row's number is used by a different stored record. Example: grid
   * numbers [A, B, A] give the report [A].
   */
  private void validateResourceData(BeforeDoOperationEventArgs e) {
    DynamicObjectCollection entryentityds = this.getModel().getEntryEntity(ENTRYENTITYDS);
    if (entryentityds == null || entryentityds.isEmpty()) {
      return;
    }

    Set<Long> entryIds = new HashSet<>(16);
    List<String> numbers = new ArrayList<>(16);
    List<String> addNumbers = new ArrayList<>(16);
    List<String> updateNumbers = new ArrayList<>(16);

    for (DynamicObject entryentity : entryentityds) {
      Long idds = entryentity.getLong("idds.id");
      String numberds = entryentity.getString("numberds");
      if (idds != 0L) {
        entryIds.add(idds);
        updateNumbers.add(numberds);
      } else {
        addNumbers.add(numberds);
      }
      numbers.add(numberds);
    }

    // 校验数据源分录中编码重复
    if (!numbers.isEmpty()) {
      // Counts each number and keeps those seen more than once; the list is formatted straight
      // into the message.
      List<String> resultList = numbers.stream()
          .collect(Collectors.groupingBy(m -> m, Collectors.counting())).entrySet().stream()
          .filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());
      if (!resultList.isEmpty()) {
        this.getView().showTipNotification(
            String.format(ResManager.loadKDString("%s：数据源编码存在重复。",
                "KeyindicatorEditFormPlugin_17", "mmc-mrp-formplugin", new Object[0]),
                resultList));
        e.setCancel(true);
        return;
      }
    }

    // 新建行的数据源编码不能与已有数据源重复
    if (!addNumbers.isEmpty()) {
      QFilter numberfilter = new QFilter("number", "in", addNumbers);
      DynamicObjectCollection resources = QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG,
          "number", new QFilter[] {numberfilter});
      if (resources != null && !resources.isEmpty()) {
        List<String> addList = resources.stream().map(m -> (m.getString("number")))
            .collect(Collectors.toList());
        this.getView().showTipNotification(
            String.format(ResManager.loadKDString("%s：数据源编码已经存在。",
                "KeyindicatorEditFormPlugin_18", "mpscmm-msplan-formplugin", new Object[0]),
                addList));
        e.setCancel(true);
        return;
      }
    }


    // 旧行的数据源编码不能与其他数据源重复
    if (!updateNumbers.isEmpty()) {
      QFilter numberfilter = new QFilter("number", "in", updateNumbers);
      // The rows' own ids are excluded, so a saved row keeping its own number is not reported as a
      // clash with itself.
      numberfilter.and(new QFilter("id", "not in", entryIds));
      DynamicObjectCollection resources = QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG,
          "id,number", new QFilter[] {numberfilter});
      if (resources != null && !resources.isEmpty()) {
        List<String> updateList = resources.stream().map(m -> (m.getString("number")))
            .collect(Collectors.toList());
        this.getView().showTipNotification(
            String.format(ResManager.loadKDString("%s：数据源编码已经存在。",
                "KeyindicatorEditFormPlugin_18", "mpscmm-msplan-formplugin", new Object[0]),
                updateList));
        e.setCancel(true);
      }
    }
  }

  /**
   * 引用检查
   *
   * @param objmap
   * @return String
   */
  protected String baseDataCheckRefrence(Map<Object, String> objmap) {
    if (objmap != null && !objmap.isEmpty()) {
      BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
      // 草稿数据也校验引用
      checker.setDraftValidReference(true);
      // 获取基础资料类型
      BasedataEntityType entityType =
          (BasedataEntityType) EntityMetadataCache.getDataEntityType(MRP_RESOURCE_DATACONFIG);
      // 引用检查
      Map<Object, BaseDataCheckRefrenceResult> map =
          checker.checkRef(entityType, objmap.keySet().toArray());
      StringBuilder message = new StringBuilder();
      // 处理每个被引用的值
      for (Map.Entry<Object, BaseDataCheckRefrenceResult> entry : map.entrySet()) {
        BaseDataCheckRefrenceResult refrenceResult = entry.getValue();
        MainEntityType refMainType =
            EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
        String billName = refMainType.getDisplayName().toString();
        String fieldName = refrenceResult.getRefenceKey().getRefCol();
        // The field label is found by matching the reference column to a field alias. For
        // multi-basedata fields, whose column is "fbasedataid", the reference table is matched to
        // the property alias instead. If neither matches, the raw column name is kept.
        for (IDataEntityProperty property : refMainType.getAllFields().values()) {
          if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(),
              refrenceResult.getRefenceKey().getRefCol())) {
            fieldName = ((IFieldHandle) property).getDisplayName().toString();
            break;
          } else if (property instanceof MulBasedataProp
              && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid")
              && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(),
              property.getAlias())) {
            fieldName = property.getDisplayName().toString();
            break;
          }
        }
        String str = String.format(ResManager.loadKDString(
            "“%1s”：存在引用不能被删除，“%2s”的字段“%3s”引用了此数据。",
            "KeyindicatorEditFormPlugin_19", "mmc-mrp-formplugin",
            new Object[0]), objmap.get(entry.getKey()), billName, fieldName);
        message.append(str);
      }
      return message.toString();
    }
    return null;
  }


  /**
   * Writes grid rows back to the data-source records after a successful save. New rows become new
   * records linked to this bill, and saved rows update their record only when a compared value
   * differs. Ids parked by beforeDeleteRow are then deleted, even when the grid is empty.
   */
  private void syncResourceDataconfigData() {
    DynamicObjectCollection entryentityds = this.getModel().getEntryEntity(ENTRYENTITYDS);
    if (entryentityds == null || entryentityds.isEmpty()) {
      // 当数据源分录为空时，不更新任何数据。
    } else {
      List<DynamicObject> addDynamicObject = new ArrayList<>(16);
      List<DynamicObject> updateDynamicObject = new ArrayList<>(16);
      Object pkValue = this.getModel().getDataEntity().getPkValue();
      QFilter cgnumberfilter = new QFilter("cgnumber", "=", pkValue);
      // Loads only this bill's current records, keyed by id. A row whose id is not among them is
      // skipped rather than recreated.
      Map<Object, DynamicObject> dataMap =
          BusinessDataServiceHelper.loadFromCache(MRP_RESOURCE_DATACONFIG,
              "id,number,name,billfieldtransfer,sourcetype,filter_tag,modifier,modifytime,status",
              new QFilter[] {cgnumberfilter});
      for (DynamicObject entryentity : entryentityds) {
        Long idds = entryentity.getLong("idds.id");
        String numberds = entryentity.getString("numberds");
        String nameds = entryentity.getString("nameds");
        DynamicObject billfieldtransferds = entryentity.getDynamicObject("billfieldtransferds");
        String filterds = entryentity.getString("filtervalueds");
        if (idds == null || idds == 0L) {
          DynamicObject dynamicObject =
              BusinessDataServiceHelper.newDynamicObject(MRP_RESOURCE_DATACONFIG);
          dynamicObject.set("number", numberds);
          dynamicObject.set("name", nameds);
          dynamicObject.set("cgnumber", getModel().getDataEntity());
          dynamicObject.set("billfieldtransfer", billfieldtransferds);
          dynamicObject.set("filter_tag", filterds);
          dynamicObject.set("enable", "1");
          dynamicObject.set("status", "C");
          // The record's source type is the form's app id, or "mrp" when the form was opened
          // without one.
          String appId = getView().getFormShowParameter().getAppId();
          if (StringUtils.isBlank(appId)) {
            appId = "mrp";
          }

          dynamicObject.set("sourcetype", appId);
          dynamicObject.set("creator", RequestContext.get().getCurrUserId());
          dynamicObject.set("createtime", Calendar.getInstance().getTime());
          addDynamicObject.add(dynamicObject);
        } else {
          DynamicObject dynamicObject = dataMap.get(idds);
          if (dynamicObject != null) {
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            DynamicObject billfieldtransfer = dynamicObject.getDynamicObject("billfieldtransfer");
            String filter_tag = dynamicObject.getString("filter_tag");
            boolean isChange = false;
            if (!Objects.equals(number, numberds)) {
              dynamicObject.set("number", numberds);
              isChange = true;
            }
            if (!Objects.equals(name, nameds)) {
              dynamicObject.set("name", nameds);
              isChange = true;
            }
            // The mapping is replaced only when both the old and new values are set and their keys
            // differ. A cleared mapping in the grid leaves the stored mapping unchanged.
            if (billfieldtransfer != null && billfieldtransferds != null
                && !Objects.equals(billfieldtransfer.getPkValue(), billfieldtransferds.getPkValue())) {
              dynamicObject.set("billfieldtransfer", billfieldtransferds);
              isChange = true;
            }
            if (!Objects.equals(filter_tag, filterds)) {
              dynamicObject.set("filter_tag", filterds);
              isChange = true;
            }
            // Only records with a real change have their status set to "C" and are saved;
            // untouched rows cause no write.
            if (isChange) {
              dynamicObject.set("status", "C");
              updateDynamicObject.add(dynamicObject);
            }
          }
        }
      }

      if (!addDynamicObject.isEmpty()) {
        SaveServiceHelper.save(addDynamicObject.toArray(new DynamicObject[0]),
            OperateOption.create());
      }
      if (!updateDynamicObject.isEmpty()) {
        SaveServiceHelper.update(updateDynamicObject.toArray(new DynamicObject[0]),
            OperateOption.create());
      }
    }

    // Pending row deletions are applied last and the cache key is removed, so each id is deleted
    // at most once per save.
    String idsStr = this.getPageCache().get("delIds");
    if (StringUtils.isNotEmpty(idsStr)) {
      Set<Object> delIds = SerializationUtils.fromJsonString(idsStr, HashSet.class);
      if (delIds != null && !delIds.isEmpty()) {
        QFilter qFilter = new QFilter("id", "in", delIds);
        DeleteServiceHelper.delete(MRP_RESOURCE_DATACONFIG, new QFilter[] {qFilter});
      }
      this.getPageCache().remove("delIds");
    }
  }

  /**
   * Only the system-fetch type needs data sources; saving one with an empty grid is cancelled.
   */
  private void validateSysFetchDataconfigEntry(BeforeDoOperationEventArgs e) {
    String typeValue = (String) this.getModel().getValue(TYPE);
    if (!KeyIndicatorTypeEnum.SYS_FETCH.getValue().equals(typeValue)) {
      return;
    }
    DynamicObjectCollection entryentityds = this.getModel().getEntryEntity(ENTRYENTITYDS);
    if (entryentityds == null || entryentityds.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString(
          "类型为系统取数的关键数据，数据源配置不能为空。",
          "KeyindicatorEditFormPlugin_20", "mpscmm-msplan-formplugin", new Object[0]));
      e.setCancel(true);
    }
  }

  /**
   * When the bill is editable, every row that has a mapping must take its source entity
   * "mrp_planorder". Rows without a mapping are skipped, and the first offending row cancels the
   * save.
   */
  private void validateEditableSrcbill(BeforeDoOperationEventArgs e) {
    boolean editable = this.getModel().getDataEntity().getBoolean(EDITABLE);
    if (!editable) {
      return;
    }

    DynamicObjectCollection entryentityds = this.getModel().getEntryEntity(ENTRYENTITYDS);
    if (entryentityds == null || entryentityds.isEmpty()) {
      return;
    }

    for (DynamicObject row : entryentityds) {
      DynamicObject billfieldtransferds = row.getDynamicObject("billfieldtransferds");
      if (billfieldtransferds == null) {
        continue;
      }

      String srcbillNumber = billfieldtransferds.getString("srcbill.number");
      if (!"mrp_planorder".equals(srcbillNumber)) {
        this.getView().showTipNotification(ResManager.loadKDString(
            "允许编辑为是时，数据源配置的源实体只能是计划订单。",
            "KeyindicatorEditFormPlugin_19", "mpscmm-msplan-formplugin", new Object[0]));
        e.setCancel(true);
        return;
      }
    }
  }

  /**
   * For saved bills of other types, afterDoOperation deletes every linked record. The references
   * are checked here first, so the save is cancelled rather than removing records still in use.
   */
  private void validateNonSysFetchDataconfigRef(BeforeDoOperationEventArgs e) {
    String typeValue = (String) this.getModel().getValue(TYPE);
    if (KeyIndicatorTypeEnum.SYS_FETCH.getValue().equals(typeValue)) {
      return;
    }

    Long id = (Long) this.getModel().getDataEntity().getPkValue();
    if (id == null || id == 0L) {
      return;
    }

    QFilter cgnumberfilter = new QFilter("cgnumber", "=", id);
    DynamicObjectCollection resourceDataconfigs = QueryServiceHelper.query(
        MRP_RESOURCE_DATACONFIG,
        "id,number", new QFilter[] {cgnumberfilter});
    if (resourceDataconfigs == null || resourceDataconfigs.isEmpty()) {
      return;
    }

    Map<Object, String> mapObj = resourceDataconfigs.stream().collect(
        Collectors.toMap(p -> p.getLong("id"), p -> p.getString("number")));
    String message = baseDataCheckRefrence(mapObj);
    if (StringUtils.isNotEmpty(message)) {
      this.getView().showTipNotification(message);
      e.setCancel(true);
    }
  }

  /**
   * A null or 0 id means an unsaved bill; returning early keeps a cgnumber = 0 filter from ever
   * reaching the delete.
   */
  private void deleteResourceDataconfigByCgnumber(Long cgnumberId) {
    if (cgnumberId == null || cgnumberId == 0L) {
      return;
    }
    QFilter cgnumberfilter = new QFilter("cgnumber", "=", cgnumberId);
    DeleteServiceHelper.delete(MRP_RESOURCE_DATACONFIG, new QFilter[] {cgnumberfilter});
  }

  /**
   * Adjusts only visibility and enabled state and keeps the stored values; used at bind time.
   */
  private void applyTypeLinkage(String typeValue) {
    applyTypeLinkage(typeValue, false);
  }

  /**
   * Sets field and panel states for the three known types and does nothing for any other value.
   * With setDefaults, system fetch clears formula and unit and aggregates by SUM. System
   * calculation turns editing off, sets the unit type to "bd_measureunits", empties the grid and
   * uses LAST. Outside input turns editing on, clears formula and unit, empties the grid and uses
   * NONE.
   */
  private void applyTypeLinkage(String typeValue, boolean setDefaults) {
    if (KeyIndicatorTypeEnum.SYS_FETCH.getValue().equals(typeValue)) {
      this.getView().setEnable(true, new String[] {EDITABLE});
      this.getView().setVisible(false, new String[] {SYSCALC_PANEL});
      this.getView().setVisible(true, new String[] {DETAIL_PANEL});
      this.getView().setEnable(true, new String[] {AGGTYPE});
      if (setDefaults) {
        this.getModel().setValue(FORMULA, null);
        this.getModel().setValue(DEFAULTUNIT, null);
        this.getModel().setValue(AGGTYPE, KeyIndicatorAggTypeEnum.SUM.getValue());
      }
    } else if (KeyIndicatorTypeEnum.SYS_CALC.getValue().equals(typeValue)) {
      this.getView().setEnable(false, new String[] {EDITABLE});
      this.getView().setVisible(true, new String[] {SYSCALC_PANEL});
      this.getView().setVisible(false, new String[] {DETAIL_PANEL});
      this.getView().setEnable(false, new String[] {AGGTYPE});
      if (setDefaults) {
        this.getModel().setValue(EDITABLE, false);
        this.getModel().setValue(UNITTYPE, "bd_measureunits");
        // Emptying the grid here only changes the form; the stored records of a saved bill are
        // removed in afterDoOperation when the bill is saved with this type.
        this.getModel().deleteEntryData(ENTRYENTITYDS);
        this.getModel().setValue(AGGTYPE, KeyIndicatorAggTypeEnum.LAST.getValue());
      }
    } else if (KeyIndicatorTypeEnum.OUTSIDE_INPUT.getValue().equals(typeValue)) {
      this.getView().setEnable(false, new String[] {EDITABLE});
      this.getView().setVisible(false, new String[] {SYSCALC_PANEL});
      this.getView().setVisible(false, new String[] {DETAIL_PANEL});
      this.getView().setEnable(false, new String[] {AGGTYPE});
      if (setDefaults) {
        this.getModel().setValue(EDITABLE, true);
        this.getModel().setValue(FORMULA, null);
        this.getModel().setValue(DEFAULTUNIT, null);
        this.getModel().deleteEntryData(ENTRYENTITYDS);
        this.getModel().setValue(AGGTYPE, KeyIndicatorAggTypeEnum.NONE.getValue());
      }
    }
  }

}
