/*
 * Edits the field rows of a Gantt data source and the picture and colour settings shown with them.
 * Each row of "filedentryentity" names an entity and one of its fields, and the field's metadata
 * type decides whether the row's date-format cell is enabled and whether it offers a
 * picture-setting hyperlink. beforeBindData fills per-row defaults and afterBindData sets
 * enablement, refreshes the picture and colour previews and decides whether the picture tab shows.
 * After that, property changes, preview clicks and the close callbacks of child forms keep the
 * stored fields and previews in step. Two fixed maps, rebuilt on every call, pair each stored
 * picture or colour field with its display control.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.url.UrlService;

/**
 * @description: 编制语句控件主界面插件
 */
public class GanttDataSourceEdit extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {


    /**
     * Without these registrations, clicks on the "picsetting" cells would not reach
     * hyperLinkClick, and clicks on the preview controls would not reach click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 编制语句实体动态超链接
        EntryGrid filedentryentity = getControl("filedentryentity");
        filedentryentity.addHyperClickListener(this);
        // 图片与背景色的显示控件注册点击事件监听
        Map<String, String> pictureMap = getKeyOfColorSaveToColorDisplay();
        Map<String, String> colorMap = getKeyOfPictureSaveToPictureDisplay();
        // Collects the display keys of both maps (imageap_1..8 and buttonap_1..8), sixteen
        // controls in all.
        List<String> list = new ArrayList<>(16);
        list.addAll(pictureMap.values());
        list.addAll(colorMap.values());
        // 注册控件点击事件 针对imageap buttonap
        this.addClickListeners(list.toArray(new String[0]));
    }

    /**
     * Only adds values through setValueByInfo: a default date format or the picture-setting label.
     * It never clears a cell, so stored row data is left intact before binding.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("filedentryentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            String entryfieldflag = entry.getString("entryfieldflag");
            setValueByInfo(i, entryfieldflag);
        }
    }


    /**
     * Unlike the pass in beforeBindData, setEnableByInfo also disables the date-format cell and
     * empties cells that do not fit the row's field type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("filedentryentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            String entryfieldflag = entry.getString("entryfieldflag");
            setEnableByInfo(i, entryfieldflag);
        }
        // 初始化图片和背景色的显示（根据已存值）
        this.initPictureAndColorDisplay();
        this.setPictureTabShow();

    }

    /**
     * Called after binding and again whenever "taskentity" changes. Example: a form opened with
     * appId "pmts" from "pmts_apphome" shows the tab whatever the task entity, while any other
     * opening with no "ShowPictureTab" param hides it unless "taskentity_id" equals
     * "pmts_task_pre".
     */
    private void setPictureTabShow() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        String appId = formShowParameter.getAppId();
        // 界面传参
        Object showPictureTab = formShowParameter.getCustomParam("ShowPictureTab");
        // 任务实体类型
        Object taskentity = this.getModel().getValue("taskentity_id");
        // 应用home打开、传参为1 或任务实体为预制任务时显示图片tab，其余情况隐藏
        if (("pmts".equals(appId) && "pmts_apphome".equals(parentFormId)) || "1".equals(showPictureTab) || "pmts_task_pre".equals(taskentity)) {
            this.getView().setVisible(Boolean.TRUE, "tabpageap16");
        } else {
            this.getView().setVisible(Boolean.FALSE, "tabpageap16");
        }
    }

    /**
     * 初始化图片和背景色的显示（根据已存值）
     */
    private void initPictureAndColorDisplay() {
        // 图片
        Map<String, String> pictureMap = getKeyOfPictureSaveToPictureDisplay();
        for (Iterator<Map.Entry<String, String>> iterator = pictureMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            String displayKey = entry.getValue();
            String saveKey = entry.getKey();
            setPictureDisplay(saveKey, displayKey);
        }
        // 背景色
        Map<String, String> colorMap = getKeyOfColorSaveToColorDisplay();
        for (Iterator<Map.Entry<String, String>> iterator = colorMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            String saveKey = entry.getKey();
            String displayKey = entry.getValue();
            setColorDisplay(saveKey, displayKey);
        }
    }

    /**
     * The stored colour string becomes the "bc" metadata of the button control, so the button's
     * background previews the colour. A null or empty value falls back to "#cccccc".
     */
    private void setColorDisplay(String saveKey, String displayKey) {
        Object colorData = this.getModel().getValue(saveKey);
        String colorDataObj = (colorData != null && ((String) colorData).length() > 0) ? ((String) colorData) : "#cccccc";
        Map<String, Object> colorMap = new HashMap<>(2);
        colorMap.put("bc", colorDataObj);
        this.getView().updateControlMetadata(displayKey, colorMap);
    }

    /**
     * The stored value is a picture basedata object carrying "picture" and "picturetype". A null
     * value sets an empty URL, which clears the preview.
     */
    private void setPictureDisplay(String saveKey, String displayKey) {
        Image image = getControl(displayKey);
        Object pictureData = this.getModel().getValue(saveKey);
        if (pictureData != null) {
            DynamicObject pictureDataObj = (DynamicObject) pictureData;
            String picture = pictureDataObj.getString("picture");
            // 图片类型为1时存的是相对路径，需要加上域名前缀
            String rootUrl = UrlService.getDomainContextUrl();
            // Trimming one trailing slash lets a root ending in "/" be joined to a picture path
            // that starts with "/" without doubling the slash.
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            if ("1".equals(pictureDataObj.getString("picturetype"))) {
                picture = rootUrl + picture;
            } else if ("2".equals(pictureDataObj.getString("picturetype"))) {
                // 附件图片返回全路径
                picture = UrlService.getAttachmentFullUrl(picture);
            }
            // A picture type other than "1" or "2" is passed through unchanged.
            image.setUrl(picture);
        } else {
            image.setUrl("");
        }
    }


    /**
     * Only fills blanks and never clears. For a date-time field with an empty format it writes the
     * default pattern. For a combo or boolean field it writes the picture-setting label. An empty
     * flag, a missing entity or a property of any other type leaves the row untouched.
     */
    private void setValueByInfo(int rowIndex, Object newValue) {
        if (!(newValue instanceof String) || StringUtils.isEmpty((String) newValue)) {
            return;
        }
        DynamicObject entityName = (DynamicObject) this.getModel().getValue("entryentityname", rowIndex);
        if (Objects.isNull(entityName)) {
            return;
        }
        String datefformat = (String) this.getModel().getValue("datefformat", rowIndex);
        // The entity's primary key is used as the entity number for the metadata lookup, and the
        // row flag is used as the field name.
        IDataEntityProperty iDataEntityProperty = getDataEntityProperty((String) entityName.getPkValue(), String.valueOf(newValue));
        if (iDataEntityProperty instanceof DateTimeProp && StringUtils.isEmpty(datefformat)) {
            this.getModel().setValue("datefformat", "yyyy-MM-dd HH:mm:ss", rowIndex);
        } else if ((iDataEntityProperty instanceof ComboProp || iDataEntityProperty instanceof BooleanProp)) {
            this.getModel().setValue("picsetting", getCellString(), rowIndex);
        }
    }

    /**
     * Localized text shown in the "picsetting" cell. hyperLinkClick responds to that cell through
     * the hyperlink listener.
     */
    private String getCellString() {
        return ResManager.loadKDString("图片设置", "GanttDataSourceEdit_0", "mpscmm-msplan-formplugin", new Object[0]);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Each change carries its own row index. That index matters only for "entryfieldflag", because
     * the picture, colour and task-entity fields are read without a row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            switch (name) {
                // 编制语句实体flag
                case "entryfieldflag":
                    this.flagChange(rowIndex, newValue);
                    break;
                // 图片控件选择
                case "projectpic":
                case "wbspic":
                case "taskpic":
                case "stonepic":
                case "resourcepic":
                case "progresspic":
                case "importtaskpic":
                case "specialtaskpic":
                    // 保存字段与显示控件key对应map
                    Map<String, String> pictureMap = getKeyOfPictureSaveToPictureDisplay();
                    // 刷新显示控件的图片url
                    setPictureDisplay(name, pictureMap.get(name));
                    break;
                case "projectpiccolor":
                case "wbspiccolor":
                case "taskpiccolor":
                case "stonepiccolor":
                case "respiccolor":
                case "progrspiccolor":
                case "imptpiccolor":
                case "spclpiccolor":
                    // 颜色保存字段与颜色显示控件key对应map
                    Map<String, String> colorMap = getKeyOfColorSaveToColorDisplay();
                    setColorDisplay(name, colorMap.get(name));
                    break;
                case "taskentity":
                    this.setPictureTabShow();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Resetting "picsetid" to 0 detaches the picture setting built for the old field's values. The
     * next click on the hyperlink then opens a new setting seeded with the new field's items.
     */
    private void flagChange(int rowIndex, Object newValue) {
        setEnableByInfo(rowIndex, newValue);
        this.getModel().setValue("picsetid", 0L, rowIndex);

    }

    /**
     * Has three outcomes. A date-time field enables the format cell, fills the default pattern if
     * the cell is empty and clears the label. A combo or boolean field disables and empties the
     * format cell and shows the label. Anything else, including an empty flag or a missing entity,
     * disables the format cell and empties both cells.
     */
    private void setEnableByInfo(int rowIndex, Object newValue) {
        if (!(newValue instanceof String) || StringUtils.isEmpty((String) newValue)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "datefformat");
            this.getModel().setValue("datefformat", "", rowIndex);
            this.getModel().setValue("picsetting", "", rowIndex);
            return;
        }
        DynamicObject entityName = (DynamicObject) this.getModel().getValue("entryentityname", rowIndex);
        if (Objects.isNull(entityName)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "datefformat");
            this.getModel().setValue("datefformat", "", rowIndex);
            this.getModel().setValue("picsetting", "", rowIndex);
            return;
        }
        IDataEntityProperty iDataEntityProperty = getDataEntityProperty((String) entityName.getPkValue(), String.valueOf(newValue));
        if (iDataEntityProperty instanceof DateTimeProp) {
            String datefformat = (String) this.getModel().getValue("datefformat", rowIndex);
            this.getView().setEnable(Boolean.TRUE, rowIndex, "datefformat");
            if (StringUtils.isEmpty(datefformat)) {
                this.getModel().setValue("datefformat", "yyyy-MM-dd HH:mm:ss", rowIndex);
            }
            this.getModel().setValue("picsetting", "", rowIndex);
        } else if (iDataEntityProperty instanceof ComboProp || iDataEntityProperty instanceof BooleanProp) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "datefformat");
            this.getModel().setValue("datefformat", "", rowIndex);
            this.getModel().setValue("picsetting", getCellString(), rowIndex);
        } else {
            this.getView().setEnable(Boolean.FALSE, rowIndex, "datefformat");
            this.getModel().setValue("datefformat", "", rowIndex);
            this.getModel().setValue("picsetting", "", rowIndex);
        }
    }

    /**
     * Loads the main entity's metadata by its number and returns the property whose name matches
     * the field.
     */
    private IDataEntityProperty getDataEntityProperty(String entityName, String fieldName) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        return (IDataEntityProperty) properties.get(fieldName);
    }

    /**
     * Only the "picsetting" column opens the child form, and only while the header "status" is
     * "A". Other columns and other statuses do nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        if ("picsetting".equals(fieldName) && "A".equals(this.getModel().getValue("status"))) {
            this.showPictureSetForm(rowIndex);
        }

    }

    /**
     * A row lacking an entity or a flag opens nothing.
     */
    private void showPictureSetForm(int rowIndex) {
        DynamicObjectCollection filedentryentity = this.getModel().getEntryEntity("filedentryentity");
        DynamicObject entryRow = filedentryentity.get(rowIndex);
        long picsetid = entryRow.getLong("picsetid");
        String entryfieldflag = entryRow.getString("entryfieldflag");
        DynamicObject entryentityname = entryRow.getDynamicObject("entryentityname");

        if (Objects.isNull(entryentityname) || StringUtils.isEmpty(entryfieldflag)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        // A positive id reopens the saved setting. Otherwise the child form gets an "items" map of
        // the field's possible values, so it can attach a picture to each one.
        if (picsetid > 0) {
            formShowParameter.setPkId(picsetid);
        } else {
            IDataEntityProperty dataEntityProperty = getDataEntityProperty((String) entryentityname.getPkValue(), entryfieldflag);
            Map<String, String> items = getItems(dataEntityProperty);
            formShowParameter.setCustomParam("items", items);
        }
        formShowParameter.setFormId("msplan_picturesetting");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Action id "picsetting" routes the returned id back through closedCallBack into
        // "picsetid".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "picsetting"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * LinkedHashMap keeps the combo items in their defined order, mapping each value to its
     * localized name. Boolean fields give "true"→"TRUE" and "false"→"FALSE". Any other property
     * type gives an empty map.
     */
    private Map<String, String> getItems(IDataEntityProperty dataEntityProperty) {
        Map<String, String> map = new LinkedHashMap<>(8);
        if (dataEntityProperty instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) dataEntityProperty;
            for (ValueMapItem comboItem : comboProp.getComboItems()) {
                map.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
            }
        } else if (dataEntityProperty instanceof BooleanProp) {
            map.put("true", "TRUE");
            map.put("false", "FALSE");
        }
        return map;
    }

    /**
     * Dispatches on the action id. "picsetting" stores the returned id in the grid's current row,
     * and only when data came back. An action id that is a colour field key, set by
     * showColorSelect, writes the returned colour into that field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        Map<String, String> colorMap = getKeyOfColorSaveToColorDisplay();
        if ("picsetting".equalsIgnoreCase(actionId) && returnData != null) {
            int index = this.getModel().getEntryCurrentRowIndex("filedentryentity");
            this.getModel().setValue("picsetid", returnData, index);
            // 如果子页面选中了颜色也需要进行回填
        } else if (colorMap.containsKey(actionId)) {
            this.getModel().setValue(actionId, returnData);
        }
    }

    /**
     * "picsetting" holds a label written by binding rather than entered by the user. Clearing its
     * biz-changed flag on every row keeps those writes from counting as business changes when the
     * form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清除图片设置列的变更标记
        DynamicObjectCollection filedentryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("filedentryentity");
        int picsetting = filedentryentity.getDynamicObjectType().getProperty("picsetting").getOrdinal();
        for (DynamicObject entryRow : filedentryentity) {
            entryRow.getDataEntityState().setBizChanged(picsetting, false);
        }
    }

    /**
     * Maps each stored picture field to its image control. propertyChanged and
     * initPictureAndColorDisplay use it forwards, and showPictureForm uses it in reverse.
     */
    private Map<String, String> getKeyOfPictureSaveToPictureDisplay() {
        return new HashMap<String, String>() {
            {
            put("projectpic", "imageap_1");
            put("wbspic", "imageap_2");
            put("taskpic", "imageap_3");
            put("stonepic", "imageap_4");
            put("resourcepic", "imageap_5");
            put("progresspic", "imageap_6");
            put("importtaskpic", "imageap_7");
            put("specialtaskpic", "imageap_8");
        }};
    }

    /**
     * Maps each stored colour field to its button control. The keys also serve as close-callback
     * action ids, which closedCallBack checks with containsKey.
     */
    private Map<String, String> getKeyOfColorSaveToColorDisplay() {
        return new HashMap<String, String>() {{
            put("projectpiccolor", "buttonap_1");
            put("wbspiccolor", "buttonap_2");
            put("taskpiccolor", "buttonap_3");
            put("stonepiccolor", "buttonap_4");
            put("respiccolor", "buttonap_5");
            put("progrspiccolor", "buttonap_6");
            put("imptpiccolor", "buttonap_7");
            put("spclpiccolor", "buttonap_8");
        }};
    }

    /**
     * A click on an image control opens picture selection whatever the status. A click on a colour
     * button opens the colour picker only when the header status is "A" and the form was shown in
     * EDIT status.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, String> pictureMap = getKeyOfPictureSaveToPictureDisplay();
        Map<String, String> colorMap = getKeyOfColorSaveToColorDisplay();
        Set<String> set = new HashSet<>(16);
        set.addAll(colorMap.values());
        set.addAll(pictureMap.values());
        Object status = this.getModel().getValue("status");
        OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        if (set.contains(key) && key.startsWith("imageap_")) {
            // 图片选择
            showPictureForm(pictureMap, key);
        } else if (set.contains(key) && key.startsWith("buttonap_") && "A".equals(status) && viewStatus == OperationStatus.EDIT) {
            // 颜色选择 单据状态须为A 且界面须为编辑状态
            showColorSelect(colorMap, key);
        }

    }

    /**
     * Reverse lookup from display key to stored field. Each display key appears once, so the first
     * match is the only one. Clicking the basedata edit opens that field's selector, and choosing
     * a value fires propertyChanged for the field, which refreshes the image.
     */
    private void showPictureForm(Map<String, String> pictureMap, String key) {
        List<String> collect = pictureMap.entrySet().stream().filter(entry -> entry.getValue().equals(key))
            .map(Map.Entry::getKey).collect(Collectors.toList());
        String saveKey = collect.get(0);
        BasedataEdit control = getControl(saveKey);
        control.click();
    }


    /**
     * Reverse lookup as in showPictureForm. The current colour is passed as "color" for display,
     * and the stored field key becomes the callback action id, so the chosen colour is written
     * back to the same field.
     */
    private void showColorSelect(Map<String, String> colorMap, String key) {
        List<String> collect = colorMap.entrySet().stream().filter(entry -> entry.getValue().equals(key))
            .map(Map.Entry::getKey).collect(Collectors.toList());
        String saveKey = collect.get(0);
        Object colorvalue = this.getModel().getValue(saveKey);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("msplan_color_select");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker opens modally with no close button and no title.
        formShowParameter.setShowClose(false);
        formShowParameter.setShowTitle(false);
        // 当前颜色回显
        formShowParameter.setCustomParam("color", colorvalue);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, saveKey));
        this.getView().showForm(formShowParameter);
    }


}
