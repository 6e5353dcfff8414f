/*
 * Lets a user pick a bill form and one of its layouts, then lists that layout's field control
 * settings as rows of the entry grid, with columns for required, lock and visibility per status.
 * Choosing a form or a layout runs drawPage: bindLayout refills the layout combo and caches the
 * layout list in the page cache, the grid is rebuilt from BillTypeDifferentialHelper control
 * infos, and lockLimitEditCell disables cells whose setting the system already fixes. Rows are
 * matched to control infos only by iteration position, so building and locking must read the
 * control infos with the same layout and form arguments.
 */
package kd.mpscmm.msplan.formplugin.dataconfig;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BillTypeDifferentialHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;

/**
 * <p>
 * <b>单据字段配置编辑插件</b>
 * </p>
 */
public class DataConfigEditPlugin extends AbstractBillPlugIn {

    private static final String KEY_BILLFORMID = "billformid";
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_LAYOUTSOLUTION = "layoutsolution";
    // 表单布局
    private static final String CACHE_KEY_LAYOUTS = "cache_layouts";
    private static final String KEY_NUMBER = "number";
    // 字段控制
    private static final String KEY_FIELDKEY = "fieldkey";
    // 字段全名
    private static final String KEY_ALLFIELDKEY = "allfieldkey";
    // 字段名称
    private static final String KEY_FIELD_NAME = "fieldname";
    // 字段类型
    private static final String KEY_DEFAULTFUNCPARAM = "defaultfuncparam";
    // 是否必填
    private static final String KEY_MUSTINPUT_D = "mustinput";

    /**
     * Maps each visibility column of the entry grid to the status name passed to
     * BillTypeControlInfo.isVisible; the key is both the column written per row and the cell
     * locked when the system hides the field in that status.
     */
    private static Map<String, String> VISIBLE2STATUS = new HashMap<>();
    /**
     * Same pairing for lock columns and BillTypeControlInfo.isLock, e.g. column "editenabled" is
     * filled and locked through status "edit".
     */
    private static Map<String, String> LOCK2STATUS = new HashMap<>();

    static {

        VISIBLE2STATUS.put("vinit", "init");
        VISIBLE2STATUS.put("vnew", "new");
        VISIBLE2STATUS.put("vedit", "edit");
        VISIBLE2STATUS.put("vview", "view");
        VISIBLE2STATUS.put("vsubmit", "submit");
        VISIBLE2STATUS.put("vaudit", "audit");

        LOCK2STATUS.put("enabled", "new");
        LOCK2STATUS.put("editenabled", "edit");
        LOCK2STATUS.put("submitenabled", "submit");
        LOCK2STATUS.put("auditenabled", "audit");

    }

    /**
     * Field types whose required flag cannot be set here; their mustinput cell is always locked.
     */
    private static final List<String> UNSUPPORT_MUSTINPUT_FIELDS = Arrays.asList("BasedataPropField", "FlexField");

    @Override
    public void afterLoadData(EventObject e) {
        // Layout combo items are not part of the saved data, so they are rebuilt on every load
        // before any cell is locked.
        String formId = getCurrentFormId();
        bindLayout(formId);
        lockLimitEditCell();
        // bindLayout may write a default layout into the model; clearing the changed flag keeps a
        // just-opened record from counting as modified.
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // A new form or a new layout changes which control infos apply, so either one rebuilds the
        // whole grid.
        if (KEY_BILLFORMID.equals(key)) {
            drawPage();
        } else if (KEY_LAYOUTSOLUTION.equals(key)) {
            drawPage();
        }
    }

    /**
     * 单据变更，重新绘制单据控制列表
     */
    private void drawPage() {
        String formId = getCurrentFormId();
        if (StringUtils.isNotBlank(formId)) {
            // bindLayout returns the layout number, not its id; control infos are read by that
            // number together with the form number.
            String layoutFormId = bindLayout(formId);
            buildDisplayFieldControlEntry(layoutFormId, formId);
            lockLimitEditCell();
        } else {
            // With no form chosen there is nothing to configure, so the rows and the layout choice
            // are cleared.
            getModel().deleteEntryData(KEY_ENTRYENTITY);
            getModel().setValue(KEY_LAYOUTSOLUTION, null);
        }
    }

    /**
     * 锁定按状态且按实体字段控制的系统键字段
     */
    private void lockLimitEditCell() {
        String formId = getCurrentFormId();
        String layoutFormId = getCurrentLayoutFormId();
        if (StringUtils.isBlank(formId) || StringUtils.isBlank(layoutFormId)) {
            return;
        }
        // Must be read with the same arguments as in buildDisplayFieldControlEntry, because
        // rowIndex is the entry's position in this map and only matches a grid row when both
        // iterations agree.
        Map<String, BillTypeControlInfo> ctlInfos = getFieldControlInfos(layoutFormId, formId);
        int i = 0;
        for (Map.Entry<String, BillTypeControlInfo> entry : ctlInfos.entrySet()) {
            BillTypeControlInfo ctlInfo = entry.getValue();
            final int rowIndex = i++;
            // A field the system already requires cannot have its requirement removed here, so its
            // mustinput cell is frozen.
            if (ctlInfo.isMustInput()) {
                lockCell(KEY_MUSTINPUT_D, rowIndex);
            }
            // Settings the system already locks stay as they are: the matching column cell is
            // disabled.
            LOCK2STATUS.forEach((key, status) -> {
                if (ctlInfo.isLock(status)) {
                    lockCell(key, rowIndex);
                }
            });
            // Where the system hides a field in a status, its visibility in that status cannot be
            // turned on here.
            VISIBLE2STATUS.forEach((key, status) -> {
                if (!ctlInfo.isVisible(status)) {
                    lockCell(key, rowIndex);
                }
            });
            if (UNSUPPORT_MUSTINPUT_FIELDS.contains(ctlInfo.getFieldType())) {
                lockCell(KEY_MUSTINPUT_D, rowIndex);
            }
        }
    }

    private String getCurrentLayoutFormId() {
        // The combo holds the layout id; the number is looked up in the list cached by bindLayout,
        // so bindLayout has to run first. Returns null when no layout is selected or the id is not
        // in that list.
        String id = (String) getModel().getValue(KEY_LAYOUTSOLUTION);
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String layoutCache = getPageCache().get(CACHE_KEY_LAYOUTS);
        List<Map<String, Object>> layouts = SerializationUtils.fromJsonStringToList(layoutCache, Map.class);
        Optional<Map<String, Object>> op = layouts.stream().filter(item -> item.get("id").equals(id)).findFirst();
        return op.isPresent() ? (String) op.get().get(KEY_NUMBER) : null;
    }

    /**
     * 锁定分录控制的某行控制字段
     */
    private void lockCell(String key, int row) {
        FieldEdit cellEdit = (FieldEdit) getView().getControl(key);
        cellEdit.setEntryKey(KEY_ENTRYENTITY);
        // The row argument limits the disabling to one cell instead of the whole column.
        cellEdit.setEnable("", false, row);
    }

    /**
     * 绘制控制字段明细
     */
    private void buildDisplayFieldControlEntry(String formId, String orginalFormId) {
        // Init mode keeps the bulk writes below from firing propertyChanged for each cell.
        getModel().beginInit();
        Map<String, BillTypeControlInfo> ctlInfos = getFieldControlInfos(formId, orginalFormId);
        int size = ctlInfos.size();
        // Old rows are removed first so the grid ends with exactly one row per control info,
        // created in one batch and then filled by index.
        if (getModel().getEntryRowCount(KEY_ENTRYENTITY) > 0) {
            getModel().deleteEntryData(KEY_ENTRYENTITY);
        }
        if (size > 0) {
            getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, size);
        }
        Map<String, String> nameMap = new HashMap<>(ctlInfos.size());
        // Also fills nameMap; keys of the returned map are the fields that got a key path.
        Map<String, String> allFields = getAllFields(orginalFormId, nameMap);
        int i = 0;
        for (Map.Entry<String, BillTypeControlInfo> ctlInfo : ctlInfos.entrySet()) {
            buildDisplayFieldControlRow(ctlInfo.getValue(), i++, allFields, nameMap);
        }
        getModel().endInit();
        // Writes made in init mode are not pushed to the client, so the entry grid is refreshed
        // explicitly.
        getView().updateView(KEY_ENTRYENTITY);
    }

    /**
     * 获取实体所有字段全名（可用于获取值）
     */
    private Map<String, String> getAllFields(String orginalFormId, Map<String, String> nameMap) {
        // Fields without a display name go into neither map. nameMap gets a readable path of
        // display names with every dot stripped from each name so the dot is the only separator,
        // e.g. entry "明细" and field "数量" give "明细.数量".
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(orginalFormId);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        Map<String, String> map = new HashMap<>(allFields.size());
        allFields.values().forEach(e -> {
            if (e.getDisplayName() != null) {
                if (e.getParent() instanceof SubEntryType) {
                    nameMap.put(e.getName(), e.getParent().getParent().getDisplayName().getLocaleValue().replace(".", "") + '.' + e
                            .getParent().getDisplayName().getLocaleValue().replace(".", "") + '.' + e.getDisplayName()
                            .getLocaleValue().replace(".", ""));
                } else if (e.getParent() instanceof EntryType) {
                    nameMap.put(e.getName(), e.getParent().getDisplayName().getLocaleValue().replace(".", "") + '.' + e
                            .getDisplayName().getLocaleValue().replace(".", ""));
                } else {
                    nameMap.put(e.getName(), e.getDisplayName().getLocaleValue().replace(".", ""));
                }
                // Only fields whose alias is not the empty string get a key path, and that
                // membership later sets the isdatabase column; field f in entry e maps to "e.f",
                // and in sub-entry s of e to "e.s.f".
                if (!"".equals(e.getAlias())) {
                    if (e.getParent() instanceof SubEntryType) {
                        map.put(e.getName(), e.getParent().getParent().getName() + '.' + e.getParent().getName() + '.' + e
                                .getName());
                    } else if (e.getParent() instanceof EntryType) {
                        map.put(e.getName(), e.getParent().getName() + '.' + e.getName());
                    } else {
                        map.put(e.getName(), e.getName());
                    }
                }
            }
        });
        return map;
    }

    /**
     * 绘制控制字段明细行
     */
    private void buildDisplayFieldControlRow(BillTypeControlInfo ctlInfo, int i, Map<String, String> allFields,
                                             Map<String, String> nameMap) {
        IDataModel model = getModel();
        model.setValue(KEY_FIELDKEY, ctlInfo.getFieldKey(), i);
        // A field with no key path gets null here and false in isdatabase.
        model.setValue(KEY_ALLFIELDKEY, allFields.get(ctlInfo.getFieldKey()), i);
        model.setValue("isdatabase", allFields.containsKey(ctlInfo.getFieldKey()), i);
        // Falls back to the control info's own name for keys not found among the form's fields.
        model.setValue(KEY_FIELD_NAME, nameMap.get(ctlInfo.getFieldKey()) == null ? ctlInfo.getFieldName() : nameMap.get(ctlInfo.getFieldKey()), i);
        model.setValue(KEY_DEFAULTFUNCPARAM, ctlInfo.getFieldType(), i);
        // sysmustinput keeps the system value, while mustinput starts equal to it and is the copy
        // the user can change.
        model.setValue("sysmustinput", ctlInfo.isMustInput(), i);
        model.setValue(KEY_MUSTINPUT_D, ctlInfo.isMustInput(), i);
        LOCK2STATUS.forEach((key, status) -> model.setValue(key, ctlInfo.isLock(status), i));
        VISIBLE2STATUS.forEach((key, status) -> model.setValue(key, ctlInfo.isVisible(status), i));
    }

    /**
     * 绑定单据布局方案，并设置，返回绑定方案的真实编码（不是方案的id）
     */
    private String bindLayout(String formId) {
        List<Map<String, Object>> layouts = null;
        // Forms stored with model type BaseFormModel have their layouts fetched for that model
        // type; other forms use the default lookup.
        if (QueryServiceHelper.exists("bos_formmeta",
                new QFilter[]{new QFilter("number", "=", formId), new QFilter("modeltype", "=", "BaseFormModel")})) {
            layouts = BillTypeServiceHelper.getBillLayoutByFormId(formId, "BaseFormModel");
        } else {
            layouts = BillTypeServiceHelper.getBillLayoutByFormId(formId);
        }
        ComboEdit edit = (ComboEdit) getControl(KEY_LAYOUTSOLUTION);
        // Each combo item shows the layout name in the current locale and carries the layout id as
        // its value.
        List<ComboItem> items = layouts.stream().map(item -> {
            ILocaleString v = (ILocaleString) item.get("name");
            return new ComboItem(new LocaleString(v.getLocaleValue()), item.get("id"));
        }).collect(Collectors.toList());
        // 缓存布局数据，方便根据布局id动态获取布局number
        getPageCache().put(CACHE_KEY_LAYOUTS, SerializationUtils.toJsonString(layouts));
        edit.setComboItems(items);
        Object val = getModel().getValue(KEY_LAYOUTSOLUTION);
        // With nothing selected, or a layout that does not belong to this form, the first layout
        // becomes the default, so at least one layout must exist at this point.
        if (StringUtils.isBlank(val) || layouts.stream().noneMatch(item -> item.get("id").equals(val))) {
            getModel().setValue(KEY_LAYOUTSOLUTION, layouts.get(0).get("id"));
        }
        // Re-reads the model because the selection may have just been replaced by the default
        // above; if no layout matches, the form number is returned instead.
        Optional<Map<String, Object>> op = layouts.stream()
                .filter(item -> item.get("id").equals(getModel().getValue(KEY_LAYOUTSOLUTION))).findFirst();
        return op.isPresent() ? (String) op.get().get(KEY_NUMBER) : formId;
    }

    /**
     * 获取控制字段列表
     */
    private Map<String, BillTypeControlInfo> getFieldControlInfos(String formId, String orginalFormId) {
        // Returns control infos keyed by field key for the given layout number and base form
        // number.
        Map<String, BillTypeControlInfo> ctlInfos = BillTypeDifferentialHelper.getFullControlInfos(formId, orginalFormId);
        return ctlInfos;
    }

    /**
     * 获取当前窗体id
     */
    private String getCurrentFormId() {
        DynamicObject curBill = (DynamicObject) getModel().getValue(KEY_BILLFORMID);
        if (curBill == null) {
            return null;
        }
        // The form reference is base data, so its number property is read, giving the form number
        // rather than its internal id.
        RefEntityType rdType = (RefEntityType) curBill.getDataEntityType();
        return curBill.get(rdType.getNumberProperty()).toString();
    }
}
