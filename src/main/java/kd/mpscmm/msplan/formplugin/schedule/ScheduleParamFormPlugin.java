/*
 * Drives a dialog that edits one schedule parameter value and hands it back to the opening form as
 * a map under the key returnData. afterCreateNewData reads the opener's custom parameters to fill
 * and show fields, and stores in the page cache which field holds the answer; confirm in click
 * then formats that field according to its key. For base data values, the page cache keeps the
 * chosen entity number, and getEntityType and setEntityType use it to retarget the basedatavalue
 * property whenever the entity type is built. propertyChanged updates that cache when the base
 * data type changes. Multi-select values go through a lookup list opened from click, and
 * closedCallBack keeps the picked ids as JSON in the page cache and a JSON list of their numbers
 * in the field.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The plugin is also its own F7 listener, so a basedatavalue cannot be picked before a base data
 * type is chosen; all state carried between events lives in the page cache, not in instance
 * fields.
 */
public class ScheduleParamFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only to record a failed clone of the entity type in setEntityType.
     */
    private static Log log = LogFactory.getLog(ScheduleParamFormPlugin.class);

    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";
    /**
     * Page cache key holding the key of the field whose content confirm returns;
     * afterCreateNewData sets it from the visible list.
     */
    private static final String PARAM_TAG = "param_tag";
    private static final String BASEDATAVALUE = "basedatavalue";
    private static final String BASEDATATYPE = "basedatatype";
    private static final String BASEDATAINFO = "basedatainfo";
    private static final String RETURNDATA = "returnData";
    private static final String PARAMVALUE = "paramvalue";
    private static final String PARAMTYPE = "paramtype";
    private static final String PARAMCALLBACK = "paramCallBack";
    private static final String NUMBER = "number";
    /**
     * Page cache key for the entity number that basedatavalue points to; getEntityType reads it,
     * setting the type writes it, and basedata confirm removes it.
     */
    private static final String CACHE_KEY_BASE_ENTITY = "baseentitynumber";
    /**
     * Resource project name passed to ResManager together with the message keys used below.
     */
    private static final String BOS_SCHEDULE_FORMPLUGIN = "mpscmm-msplan-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // paramvalue and mulbasedatavalue are clicked like buttons: mulbasedatavalue opens the
        // lookup list, while a paramvalue click reaches click but matches none of its branches.
        this.addClickListeners(new String[] {CONFIRM, CANCEL, PARAMVALUE, "mulbasedatavalue"});

        // getControl can return null for a key the layout lacks, hence the check before the F7
        // listener is added.
        BasedataEdit control = (BasedataEdit) this.getView().getControl(BASEDATAVALUE);
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The key is lower-cased so it matches the lower-case constants whatever case the control
        // key uses.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if (CONFIRM.equals(key)) {
            // When afterCreateNewData found no layout it recognizes, this tag is null and control
            // falls through to the plain-text branch below.
            String paramTag = this.getPageCache().get(PARAM_TAG);
            Map<String, Object> returnData = new HashMap<>(4);

            if (BASEDATAVALUE.equals(paramTag)) {
                Map<String, Object> basedataInfoMap = new HashMap<>(16);
                // basedatavalue is declared as base data, and its base entity id is whatever
                // setEntityType or propertyChanged last pointed it at.
                BasedataProp basedataProp = (BasedataProp) this.getModel().getProperty(paramTag);

                DynamicObject basedatatype = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
                // 基础资料类型为空，则不允许确认
                if (basedatatype == null) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("请选择基础资料类型", "ScheduleParamFormPlugin_2",
                            "mpscmm-msplan-formplugin", new Object[0]));
                    return;
                }
                // The type is returned as a bos_formmeta reference by primary key, the same shape
                // that afterCreateNewData reads back from basedatainfo.
                HashMap<String, Object> basedataTypeMap = new HashMap<>();
                basedataTypeMap.put(NUMBER, "bos_formmeta");
                basedataTypeMap.put("id", basedatatype.getPkValue());

                // Reads the separate _id property that setEntityType creates, so the picked key is
                // available without loading the referenced object.
                Object pkId = this.getModel().getValue(BASEDATAVALUE + "_id");
                String entityId = basedataProp.getBaseEntityId();
                HashMap<String, Object> basedataValueMap = new HashMap<>();
                basedataValueMap.put(NUMBER, entityId);

                // A blank or "0" key means nothing is picked; the value map then carries only the
                // entity number, and no display name is returned.
                if (StringUtils.isNotBlank(pkId) && !StringUtils.equals("0", pkId.toString())) {
                    basedataValueMap.put("id", pkId);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityId);
                    // The display text comes from whichever field the target entity declares as
                    // its name property, so any base data type works; a null name gives an empty
                    // string.
                    String nameProp = ((BasedataEntityType)dynamicObject.getDataEntityType()).getNameProperty();
                    Object nameValue = dynamicObject.get(nameProp);
                    String nameStr = "";
                    if (nameValue != null) {
                        nameStr = nameValue.toString();
                    }
                    basedataInfoMap.put("paramvalue", nameStr);
                }

                String type = (String) this.getView().getFormShowParameter().getCustomParam(PARAMTYPE);
                // The value map goes back only when the dialog was opened with paramtype
                // paramvalue; otherwise only the type is returned.
                if (StringUtils.equals(PARAMVALUE, type)) {
                    basedataInfoMap.put(BASEDATAVALUE, basedataValueMap);
                }

                basedataInfoMap.put(BASEDATATYPE, basedataTypeMap);
                basedataInfoMap.put("type", "basedata");

                returnData.put(RETURNDATA, basedataInfoMap);

                // 确认时清楚缓存
                this.getPageCache().remove(CACHE_KEY_BASE_ENTITY);
                this.getView().returnDataToParent(returnData);
                // The dialog closes right after returning, so the parent's callback receives this
                // map.
                this.getView().close();
                return;
            }

            if ("mulbasedatavalue".equals(paramTag)) {
                Map<String, Object> basedataInfoMap = new HashMap<>(16);
                // For multi-select, basedatavalue is the cached JSON map from entity number to
                // picked ids, and paramvalue is the field text: for example, one number key with
                // ids 101 and 102 alongside a two-item JSON list of their numbers.
                basedataInfoMap.put(BASEDATAVALUE, this.getPageCache().get("mulbasedatavalue"));
                basedataInfoMap.put(PARAMVALUE, this.getModel().getValue("mulbasedatavalue"));

                DynamicObject basedatatype = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
                if (basedatatype == null) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("请选择基础资料类型", "ScheduleParamFormPlugin_2",
                            "mpscmm-msplan-formplugin", new Object[0]));
                    return;
                }
                HashMap<String, Object> basedataTypeMap = new HashMap<>();
                basedataTypeMap.put(NUMBER, "bos_formmeta");
                basedataTypeMap.put("id", basedatatype.getPkValue());
                basedataInfoMap.put(BASEDATATYPE, basedataTypeMap);
                basedataInfoMap.put("type", "mulbasedata");
                // The cached selection is dropped once it has been handed over.
                this.getPageCache().remove("mulbasedatavalue");
                returnData.put(RETURNDATA, basedataInfoMap);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                return;
            }

            // A blank value returns paramvalue "" at the top level of the map and, for the
            // callers that read returnData, as an empty text there.
            if (StringUtils.isBlank(this.getModel().getValue(paramTag))) {
                returnData.put(PARAMVALUE, "");
                returnData.put(RETURNDATA, Map.of("type", "text", PARAMVALUE, ""));
            } else {
                Map<String, Object> dataMap = new HashMap<>(4);
                String paramDefValue = "";
                // Each case turns the field value into the text stored under paramvalue; both date
                // patterns format in the JVM's default time zone.
                switch (paramTag) {
                    case "datetype": {
                        Date date = (Date) this.getModel().getValue("datetype");
                        String pattern = "yyyy-MM-dd";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                        paramDefValue = simpleDateFormat.format(date);
                        break;
                    }
                    case "datetimetype": {
                        Date datetimetype = (Date) this.getModel().getValue("datetimetype");
                        String patternTime = "yyyy-MM-dd HH:mm:ss";
                        SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat(patternTime);
                        paramDefValue = simpleDateFormatTime.format(datetimetype);
                        break;
                    }
                    case "timetype": {
                        Integer timetype = (Integer) this.getModel().getValue("timetype");
                        // The time field holds a count of seconds, which formatDuration renders,
                        // for example 3725 as 01:02:05.
                        paramDefValue = this.formatDuration(timetype);
                        break;
                    }
                    case "booleantype":
                        // A stored "1" returns "true"; any other value, such as "0", returns
                        // "false".
                        paramDefValue =
                            StringUtils.equals("1", (String) this.getModel().getValue("booleantype")) ? "true" : "false";
                        break;
                    default:
                        // Other field types return the string form of their value unchanged.
                        paramDefValue = String.valueOf(this.getModel().getValue(paramTag));
                        break;
                }
                dataMap.put("type", "text");
                dataMap.put(PARAMVALUE, paramDefValue);
                returnData.put(RETURNDATA, dataMap);
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (CANCEL.equals(key)) {
            // Cancel closes without returnDataToParent, so the parent receives no data.
            this.getView().close();
        } else if ("mulbasedatavalue".equals(key)) {
            // Opening the lookup needs the base data type, because its number names the entity to
            // list.
            DynamicObject basedataType = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
            if (basedataType == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择基础资料类型。", "ScheduleParamFormPlugin_0", BOS_SCHEDULE_FORMPLUGIN));
                return;
            }
            // The cached JSON map supplies the current picks so they appear preselected; the loop
            // keeps the id list of the last entry it visits.
            String mulbasedatavalue = this.getView().getPageCache().get("mulbasedatavalue");
            Object[] ids = null;
            List<Object> list = new ArrayList<Object>();
            if (mulbasedatavalue != null) {
                Map<String, List<Object>> map =
                    (Map<String, List<Object>>) SerializationUtils.fromJsonString(mulbasedatavalue, Map.class);
                for (Map.Entry<String, List<Object>> object : map.entrySet()) {
                    list = object.getValue();
                }
                // A null list, as propertyChanged caches it, or an empty list leaves ids null, so
                // nothing is preselected.
                if (list != null && !list.isEmpty()) {
                    ids = new Object[list.size()];
                    int i = 0;
                    for (Object object : list) {
                        ids[i] = object;
                        i++;
                    }
                }
            }
            try {
                this.showBillList(basedataType.getString("number"), ids);
            } catch (Exception e) {
            }
        }

    }
    /**
     * 打开列表界面
     * 
     * @param entry
     */
    private void showBillList(String entry, Object[] ids) {

        // Opens the bos_listf7 list of entity entry as a 1000 by 500 modal, multi-select lookup;
        // the picked rows come back to closedCallBack under the action id mulbasedatavalue.
        ListShowParameter showParameter = new ListShowParameter();
        if (ids != null) {
            showParameter.setSelectedRows(ids);
        }
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(entry);
        showParameter.setShowTitle(false);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("500");
        styleCss.setWidth("1000");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setMultiSelect(true);

        // Lookup mode makes the list return its selected rows to this form rather than act as a
        // plain list.
        showParameter.setLookUp(true);
        showParameter.setCloseCallBack(new CloseCallBack(this,"mulbasedatavalue"));
        this.getView().showForm(showParameter);

    }

    /**
     * Called when the form's data entity type is built, so it can swap in a copy where
     * basedatavalue points at the chosen entity. The basedatinfo number is applied first and the
     * page-cached number second; each call builds its type from a fresh clone of the original, so
     * the cached number wins when both are present.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        String basedataInfo = (String) this.getView().getFormShowParameter().getCustomParam(BASEDATAINFO);
        if (StringUtils.isNotBlank(basedataInfo)) {
            Map basedataInfoMap = (Map) SerializationUtils.fromJsonString(basedataInfo, Map.class);
            Object basedataDef = basedataInfoMap.get(BASEDATAVALUE);
            if (basedataDef != null) {
                Map basedataDefMap = (Map) basedataDef;
                String basedataNumber = (String) basedataDefMap.get(NUMBER);
                this.setEntityType(e, basedataNumber);
            }
        }

        String baseentity = this.getPageCache().get(CACHE_KEY_BASE_ENTITY);
        this.setEntityType(e, baseentity);
    }

    /**
     * A blank number leaves the original type in place. Otherwise it clones the original rather
     * than changing it, points basedatavalue at that entity's metadata, and rebuilds the companion
     * _id property to match the new target.
     */
    private void setEntityType(GetEntityTypeEventArgs e, String baseentity) {

        if (StringUtils.isNotBlank(baseentity)) {
            MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseentity);
            MainEntityType mainType = null;
            try {
                mainType = (MainEntityType) e.getOriginalEntityType().clone();
            } catch (CloneNotSupportedException cloneEx) {
                log.error(cloneEx.getMessage());
            }

            BasedataProp baseProp = (BasedataProp) mainType.findProperty(BASEDATAVALUE);

            baseProp.setComplexType(baseType);
            baseProp.setBaseEntityId(baseType.getName());
            // The old reference-id property is removed before a new one is added under the same
            // name, so the type never carries two basedatavalue_id properties.
            DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) mainType.findProperty(baseProp.getRefIdProp().getName());
            mainType.getProperties().remove(refIdProp);
            refIdProp = baseProp.createRefIDProp();
            refIdProp.setPrimaryKey(false);
            // Without a database alias, the id property is marked to be ignored by persistence;
            // with an alias, it shares the alias and table group of the base data property.
            if (StringUtils.isBlank(baseProp.getAlias())) {
                refIdProp.setDbIgnore(true);
            } else {
                refIdProp.setAlias(baseProp.getAlias());
                refIdProp.setTableGroup(baseProp.getTableGroup());
            }
            // The name becomes basedatavalue_id, the key from which confirm reads the picked
            // primary key.
            refIdProp.setName(baseProp.getName() + "_id");
            mainType.addProperty(refIdProp);
            baseProp.setRefIdPropName(baseProp.getName() + "_id");
            baseProp.setRefIdProp(refIdProp);
            e.setNewEntityType(mainType);

        }
    }

    /**
     * Runs once new data exists and prepares the dialog from the custom parameters visible (a JSON
     * list of field keys), value, isSetRunParam, basedatainfo, basedatatypeEnable, paramtype and
     * type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String visibles = (String) parameter.getCustomParam("visible");
        String value = (String) parameter.getCustomParam("value");

        List<String> visibleList = new ArrayList<>();
        if (StringUtils.isNotBlank(visibles)) {
            visibleList = (List) SerializationUtils.fromJsonString(visibles, List.class);
        }

        // Chooses the answer field: a single visible key is used directly, so ["datetype"] tags
        // datetype; with two keys, a basedatavalue or mulbasedatavalue key is chosen; any other
        // list leaves the tag unset.
        if (visibleList.size() == 1) {
            this.getPageCache().put(PARAM_TAG, visibleList.get(0));
        } else if (visibleList.size() == 2 && visibleList.contains(BASEDATAVALUE)) {
            this.getPageCache().put(PARAM_TAG, BASEDATAVALUE);
        } else if (visibleList.size() == 2 && visibleList.contains("mulbasedatavalue")) {
            this.getPageCache().put(PARAM_TAG, "mulbasedatavalue");
        }

        // 设置运行参数
        Boolean isSetRunParam =
            Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isSetRunParam"));

        for (String visible : visibleList) {
            if (StringUtils.equals(BASEDATATYPE, visible) || StringUtils.equals(BASEDATAVALUE, visible)
                || StringUtils.equals("mulbasedatavalue", visible)) {
                // 不处理
            } else {
                this.getModel().setValue(visible, value);
                if (isSetRunParam) {
                    // When run parameters are being set, the caption becomes the localized text
                    // for "parameter value".
                    Map<String, Object> updateDisplayName = new HashMap<>(1);
                    updateDisplayName.put("caption", new LocaleString(ResManager.loadKDString("参数值", "ScheduleParamFormPlugin_3",
                        "mpscmm-msplan-formplugin", new Object[0])));
                    this.getView().updateControlMetadata(visible, updateDisplayName);
                }
            }
            this.getView().setVisible(Boolean.TRUE, new String[] {visible});
        }

        String basedataInfo = (String) parameter.getCustomParam(BASEDATAINFO);
        if (StringUtils.isNotBlank(basedataInfo)) {
            // basedatatypeEnable must be supplied whenever basedatainfo is; a true flag locks the
            // type field so only the value can change.
            boolean basedatatypeEnable = (boolean) parameter.getCustomParam("basedatatypeEnable");
            if (basedatatypeEnable) {
                this.getView().setEnable(false, new String[] {BASEDATATYPE});
            }
            // 赋值基础资料参数值
            String type = (String) parameter.getCustomParam(PARAMTYPE);
            Map<String, Object> basedataMap = (Map) SerializationUtils.fromJsonString(basedataInfo, Map.class);

            Map<String, Object> basedataTypeMap = (Map) basedataMap.get(BASEDATATYPE);

            Map<String, Object> basedataValueMap = null;

            // The value part is read only when paramtype is paramvalue, and the block below needs
            // both parts, so any other paramtype presets nothing from basedatainfo.
            if (StringUtils.equals(PARAMVALUE, type)) {
                basedataValueMap = (Map) basedataMap.get(BASEDATAVALUE);
                if (basedataValueMap == null) {
                    // 获取基础资料参数值
                    basedataValueMap = (Map) basedataMap.get(BASEDATAVALUE);
                }
            }

            if (basedataTypeMap != null && basedataValueMap != null) {
                Object pkId = basedataTypeMap.get("id");
                DynamicObject basedataTypeDy = BusinessDataServiceHelper.loadSingle(pkId, "bos_formmeta");
                // 赋值基础资料类型和基础资料参数值属性的实体编码
                String basedataValueNumber = (String) basedataValueMap.get(NUMBER);
                // Caching the number lets getEntityType retarget basedatavalue the next time the
                // entity type is built.
                this.getPageCache().put(CACHE_KEY_BASE_ENTITY, basedataValueNumber);
                this.getModel().setValue(BASEDATATYPE, basedataTypeDy);

                // 根据ID加载数据，如果存在进行赋值
                if (basedataValueMap.get("id") != null) {
                    // The existence check skips an id that matches no row of that entity, leaving
                    // the value field empty.
                    boolean exists = QueryServiceHelper.exists(basedataValueNumber, basedataValueMap.get("id"));
                    if (exists) {
                        DynamicObject basedataValueDy =
                            BusinessDataServiceHelper.loadSingle(basedataValueMap.get("id"), basedataValueNumber);
                        this.getModel().setValue(BASEDATAVALUE, basedataValueDy);
                    }
                }

                // 从后台替换模型和视图
                if (basedataTypeMap != null && basedataValueMap != null) {
                    // 基础资料参数值属性
                    BasedataEdit basedatavalue = (BasedataEdit) this.getView().getControl(BASEDATAVALUE);
                    // The control's own property is also pointed at the entity, the same step
                    // propertyChanged takes when the type changes.
                    BasedataProp basedataProp = (BasedataProp) basedatavalue.getProperty();
                    if (StringUtils.isNotBlank(basedataValueNumber)) {
                        basedataProp.setBaseEntityId(basedataValueNumber);
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(basedataValueNumber);
                        basedataProp.setComplexType(dataEntityType);
                    }
                }
            }
        }

        String type = (String) parameter.getCustomParam("type");
        if ("I".equals(type)) {
            boolean basedatatypeEnable = (boolean) parameter.getCustomParam("basedatatypeEnable");
            if (basedatatypeEnable) {
                this.getView().setEnable(false, new String[] {BASEDATATYPE});
            }
            // An empty value means there is no earlier selection, so the type lock above is the
            // only setup.
            if (value == null || value.length() <= 0) {
                return;
            }
            Map<String, List<Long>> map = (Map<String, List<Long>>) SerializationUtils.fromJsonString(value, Map.class);
            Map.Entry<String, List<Long>> entry = map.entrySet().iterator().next();
            QFilter filter = new QFilter(NUMBER, "in", entry.getKey());
            // The type record is found by entity number rather than id, through a cached load of
            // just id and number.
            DynamicObject basedataTypeDy = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                "id,number", new QFilter[] {filter});
            this.getModel().setValue(BASEDATATYPE, basedataTypeDy);

            if (entry.getValue() != null) {
                // Each id's number is looked up, and ids that match no row add nothing, so the
                // field's list can be shorter than the cached id list.
                filter = new QFilter("id", "in", entry.getValue());
                DynamicObjectCollection basedataValueDy =
                    QueryServiceHelper.query(entry.getKey(), NUMBER, new QFilter[] {filter});
                
                if (basedataValueDy != null ) {
                	List<String> numbers = new ArrayList<String>(1);
                	for (DynamicObject dynamicObject : basedataValueDy) {
						numbers.add(dynamicObject.getString(NUMBER));
					}
                    // The field shows the numbers, while the page cache keeps the whole map with
                    // ids, which click and confirm read.
                    this.getModel().setValue("mulbasedatavalue", SerializationUtils.toJsonString(numbers));
                    this.getView().getPageCache().put("mulbasedatavalue", SerializationUtils.toJsonString(map));
                }
            }

        }

    }

    /**
     * Keeps the page cache and the basedatavalue target in step with the type field, and restores
     * an empty-selection marker when the multi-select text is cleared.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (BASEDATATYPE.equals(name)) {
            // 基础资料类型变化，先清空基础资料参数值
            this.getModel().setValue(BASEDATAVALUE, null);
            this.getModel().setValue("mulbasedatavalue", null);
            // 设置基础资料类型后，赋值基础资料参数值属性的 实体编码
            BasedataEdit basedatavalue = (BasedataEdit) this.getView().getControl(BASEDATAVALUE);
            BasedataProp basedataProp = (BasedataProp) basedatavalue.getProperty();
            // 获取新的基础资料类型Number
            DynamicObject basedatatype = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
            // A cleared type stops here with both values emptied, and the cached entity number
            // keeps its previous value.
            if (basedatatype == null) {
                return;
            }
            String fnumber = (String) basedatatype.get(NUMBER);
            // The number is cached so getEntityType can rebuild basedatavalue against the new
            // entity.
            this.getPageCache().put(CACHE_KEY_BASE_ENTITY, fnumber);
            if (StringUtils.isNotBlank(fnumber)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(fnumber);
                basedataProp.setBaseEntityId(fnumber);
                basedataProp.setComplexType(dataEntityType);
            }
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String type = (String) parameter.getCustomParam("type");

            if ("I".equals(type)) {
                // In multi-select mode, the cache is reset to a map from the new number to null,
                // so the next click opens the list with nothing preselected.
                Map<String, List<Object>> map = new HashMap<String, List<Object>>();
                DynamicObject basedataType = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
                map.put(basedataType.getString(NUMBER), null);
                this.getView().getPageCache().put("mulbasedatavalue", SerializationUtils.toJsonString(map));
            }

            // Refreshes the view so the cleared fields and the retargeted property appear
            // together.
            this.getView().updateView();
        }
        if ("mulbasedatavalue".equals(name)) {
            String mulbasedatavalue = (String) this.getModel().getValue("mulbasedatavalue");
            // Clearing the text also drops the cached ids, mapping the type's number to null;
            // nothing is cached when no type is chosen.
            if (mulbasedatavalue == null || mulbasedatavalue.length() == 0) {
                Map<String, List<Object>> map = new HashMap<String, List<Object>>();
                DynamicObject basedataType = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
                if (basedataType != null) {
                    map.put(basedataType.getString(NUMBER), null);
                    this.getView().getPageCache().put("mulbasedatavalue", SerializationUtils.toJsonString(map));
                }
            }

        }
    }

    /**
     * Handles two callbacks: paramCallBack copies the returned paramvalue, or an empty string when
     * it is absent, and mulbasedatavalue stores a lookup selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (PARAMCALLBACK.equals(actionId) && returnData != null) {
            Map<String, Object> dataMap = (Map) returnData;
            if (dataMap.get(PARAMVALUE) != null) {
                this.getModel().setValue(PARAMVALUE, dataMap.get(PARAMVALUE));
            } else {
                this.getModel().setValue(PARAMVALUE, "");
            }
        }
        if ("mulbasedatavalue".equals(actionId) && returnData != null) {
            // Primary keys go to the page cache under the type's number, and row numbers go to the
            // field; for example, rows with ids 7 and 9 cache the list [7, 9] and show a two-item
            // JSON list of their numbers.
            Map<String, List<Object>> map = new HashMap<String, List<Object>>();
            ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
            List<String> numbers = new ArrayList<>(1);
            List<Object> ids = new ArrayList<Object>(8);
            for (ListSelectedRow listSelectedRow : list) {
                ids.add(listSelectedRow.getPrimaryKeyValue());
                numbers.add(listSelectedRow.getNumber());
            }
            DynamicObject basedataType = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
            map.put(basedataType.getString(NUMBER), ids);
            // The cache is written before the field, so if setValue raises propertyChanged, that
            // handler sees non-empty text (even "[]" for no rows) and leaves these ids in place.
            this.getView().getPageCache().put("mulbasedatavalue", SerializationUtils.toJsonString(map));
            this.getModel().setValue("mulbasedatavalue", SerializationUtils.toJsonString(numbers));
        }

    }

    /**
     * 持续时间时间格式转换
     * @param duration
     * @return
     */
    private String formatDuration(int duration) {
        // Splits seconds into hours, minutes and seconds, each padded to two digits; hours do not
        // wrap at 24, so 90000 gives 25:00:00.
        if (duration == 0) {
            return "00:00:00";
        } else {
            String time = String.format("%02d:%2$02d:%3$02d", duration / 3600, duration % 3600 / 60, duration % 60);
            return time;
        }
    }

    /**
     * With no base data type set, the basedatavalue F7 has no entity to list, so it is cancelled
     * and a message is shown.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object basedataType = this.getModel().getValue(BASEDATATYPE);
        if (basedataType == null) {
            beforeF7SelectEvent.setCancel(true);
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请先选择基础资料类型。", "ScheduleParamFormPlugin_0", BOS_SCHEDULE_FORMPLUGIN));
        }
    }
}
