/*
 * Drives the edit form of a resource registration configuration. It narrows the business-type and
 * model-type choices by the opening app, fills a field entry from the metadata of the chosen
 * business entity, and keeps a datasource grid that mirrors mrp_resource_dataconfig records linked
 * through cgnumber. Changes to type, business type or entity are refused while datasource rows
 * hold data, and each accepted change reruns setFiledMustEnable to reset required flags,
 * visibility and dependent values. Datasource rows are loaded on bind, checked for duplicate
 * numbers before save and written back after a successful save inside a transaction. Row and
 * whole-config deletes are blocked when a datasource is referenced; otherwise the ids wait in the
 * page cache until save or a successful delete.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import com.alibaba.fastjson.JSON;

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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.common.util.ConvertUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.common.consts.BillFieldTransferNotSelectFieldConst;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.formplugin.pojo.ResourceDataPOJO;

/**
 * @description 资源注册配置表
 *
 */
public class ResourceRigisterConfigEdit extends AbstractBasePlugIn implements ItemClickListener, BeforeF7SelectListener, CellClickListener {
    private static final String BUSINESSENTITY = "businessentity";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DATABASENTITY = "databasentity";
    private static final String SIGNID = "signid";
    private static final String SIGNNAME = "signname";
    private static final String DATATYPE = "datatype";
    private static final String BIZDATATYPE = "bizdatatype";
    private static final String DEFAULTVALUE = "defaultvalue";
    private static final String SRCTYPE = "srctype";
    /**
     * Form opened in a new main tab by the datasource setup button; it receives this config's id
     * under the resourcenumid key.
     */
    private static final String FORMID = "mrp_resourcedata_manager";
    private static final String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";
    private static final String BARDATASOURCESETUP = "bardatasourcesetup";
    private static final String BARINDEXSETUP = "barindexsetup";
    private static final String RESOURCENUMID = "resourcenumid";
    private static final String MRP_INDEXCONFIG = "mrp_indexconfig";
    private static final String TYPE = "type";
    private static final String RESOURCENUM = "resourcenum";
    /**
     * Custom parameter key under which the index setup list receives this config's id as a Long.
     */
    private static final String CUSTPARAM_RESOURCEID = "resourceindexid";

    private static final String SUPPLY_ID="0P88ZX8KL8P3";
    private static final String DEMAND_ID="0P89LIWGDWP7";
    /**
     * 实体设计中的父级分组ID，用于查询其下的实体编码
     */
    private static final String BOMEXPAND_ID="0P89=T3YXR6K";
    private static final String RELATIVERESOURCE = "relativeresource";
    private static final String RELATIVETRANSFER = "relativetransfer";
    private static final String OUTPUTTYPE = "outputtype";
    private static final String OUTPUTMAPPING = "outputmapping";
    private static final String OUTTOSUPPLY = "outtosupply";
    private static final String BUSINESSTYPE = "businesstype";
    private static final String ENTRYENTITYDS = "entryentityds";
    private static final String BILLFIELDTRANSFERDS = "billfieldtransferds";
    private static final String FILTERDESCDS = "filterdescds";
    private static final String FILTERVALUEDS = "filtervalueds";
    private static final String SRCBILLDS = "srcbillds";
    /**
     * Column order for the TableValueSetter in initEntryentityds. Each row array built there lists
     * its twelve values in exactly this order, so adding or moving a column means changing both
     * places together.
     */
    private static final String[] fields = {"idds", "numberds", "nameds", "billfieldtransferds", "srcbillds", "filtervalueds", "filterdescds", "createrds", "createdateds", "modifierds", "modifydateds", "issystemdesign"};

    /**
     * mrp应用
     */
    private static final String MRP_APPHOME = "mrp_apphome";
    /**
     * mps应用
     */
    private static final String MPS_APPHOME = "mps_apphome";
    /**
     * pdm应用
     */
    private static final String PDM_APPHOME = "pdm_apphome";

    /**
     * When the form is opened from pdm_apphome, the parent view's caption is copied onto it before
     * the form is built; any other parent keeps the default caption.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (PDM_APPHOME.equals(formShowParameter.getParentFormId())) {
            setCaptionByParentCaption(formShowParameter);
        }
    }

    /**
     * Hooks the toolbar buttons to itemClick, the F7 pickers to beforeF7Select and the datasource
     * grid to cellClick. Each control is looked up and null-checked first, so a layout without it
     * is skipped instead of failing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{BARDATASOURCESETUP, BARINDEXSETUP});
        Optional.ofNullable((BasedataEdit) getControl(RELATIVERESOURCE)).ifPresent(basedataEdit -> basedataEdit.addBeforeF7SelectListener(this));

        BasedataEdit relativeTransfer = ((BasedataEdit) getView().getControl(RELATIVETRANSFER));
        if (relativeTransfer != null) {
            relativeTransfer.addBeforeF7SelectListener(this);
        }

        BasedataEdit businessentity = ((BasedataEdit) this.getView().getControl(BUSINESSENTITY));
        if (businessentity != null) {
            businessentity.addBeforeF7SelectListener(this);
        }

        if (getControl(OUTPUTMAPPING) != null) {
            BasedataEdit outputMapping = (BasedataEdit) getControl(OUTPUTMAPPING);
            outputMapping.addBeforeF7SelectListener(this);
        }

        if (getControl(OUTTOSUPPLY) != null) {
            BasedataEdit outToSupply = (BasedataEdit) getControl(OUTTOSUPPLY);
            outToSupply.addBeforeF7SelectListener(this);
        }

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITYDS);
        if(entryGrid != null){
            entryGrid.addCellClickListener(this);
        }

        if (getControl(BILLFIELDTRANSFERDS) != null) {
            BasedataEdit billfieldtransferds = (BasedataEdit) getControl(BILLFIELDTRANSFERDS);
            billfieldtransferds.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, so in a batch change only its first
        // row's old value, new value and row index are used.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // The row index matters only for the datasource mapping case; the head fields ignore it.
        int row = changeData[0].getRowIndex();
        String name = e.getProperty().getName();
        String businesstype;
        IDataModel model;
        switch (name) {
            case BUSINESSENTITY:
                // Changing the entity is refused while any datasource row has a name or a mapping,
                // or the page cache holds billDatas. The old value is put back and its changed
                // flag cleared so the revert itself does not mark the form as edited.
                if (checkEntityIsNotEmpty() || checkBillDatasIsNotEmpty()) {
                    ControlUtil.setOldValue(getView(), getModel(), getModel().getDataEntity(), "businessentity", oldValue);
                    //恢复旧值后重置字段的修改状态
                    int ordinal = getModel().getProperty("businessentity_id").getOrdinal();
                    getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                    this.getView().showTipNotification(ResManager.loadKDString("数据源配置不为空，不允许修改目标实体。", "ResourceRigisterConfigEdit_10", "mpscmm-msplan-formplugin"));
                    return;
                }
                // Both mappings are filtered by the entity in beforeF7Select, so any value picked
                // for the old entity is cleared.
                this.getModel().setValue(OUTTOSUPPLY, (Object) null);
                this.getModel().setValue(OUTPUTMAPPING, (Object) null);
                if (newValue == null) {
                    // With no entity the entry toolbar and outtosupply stay disabled, the same
                    // state afterBindData sets for a record without an entity.
                    this.getView().setEnable(Boolean.FALSE, new String[]{"newentry", "deleteentry", "moveentryup", "moveentrydown", OUTTOSUPPLY});
                } else {
                    //此处选择了实体名称，构造下方单据实体字段的数据。
                    model = this.getModel();
                    // The field entry is rebuilt between beginInit and endInit, so the many row
                    // writes in queryMetaDataInfo run in init mode rather than as separate user
                    // edits.
                    model.beginInit();
                    this.queryMetaDataInfo();
                    model.endInit();
                    // Required flags and visibility are recalculated after the rebuild, before the
                    // toolbar is enabled again.
                    setFiledMustEnable();
                    this.getView().setEnable(Boolean.TRUE, new String[]{"newentry", "deleteentry", "moveentryup", "moveentrydown", OUTTOSUPPLY});
                    //目标实体变更，移除匹配维度
                    this.getModel().setValue(RELATIVETRANSFER, (Object) null);
                }
                break;
            case OUTPUTMAPPING:
                // The value is read again from the model rather than taken from the change set.
                DynamicObject outputmapping = (DynamicObject) getModel().getValue(OUTPUTMAPPING);
                if (outputmapping != null) {
                    // Output type follows the destbill of the chosen mapping and is cleared
                    // together with it.
                    getModel().setValue(OUTPUTTYPE, outputmapping.get("destbill"));
                } else {
                    getModel().setValue(OUTPUTTYPE, (Object) null);
                }
                break;
            case TYPE:
                // A null type only locks the entity field; an empty string also clears the entity
                // before locking it.
                if (newValue != null) {
                    String value = (String) newValue;
                    if (StringUtils.isEmpty(value)) {
                        this.getModel().setValue("businessentity", null);
                        this.getView().setEnable(Boolean.FALSE, new String[]{BUSINESSENTITY});
                    }else{
                        this.getView().setEnable(Boolean.TRUE, new String[]{BUSINESSENTITY});
                    }
                    // Same guard as for the entity: with datasource data present the type is
                    // restored and its changed flag cleared.
                    if (checkEntityIsNotEmpty() || checkBillDatasIsNotEmpty()) {
                        ControlUtil.setOldValue(getView(), getModel(), getModel().getDataEntity(), "type", oldValue);
                        //恢复旧值后重置字段的修改状态
                        int ordinal = getModel().getProperty("type").getOrdinal();
                        getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                        this.getView().showTipNotification(ResManager.loadKDString("数据源配置不为空，不允许修改模型类型。", "ResourceRigisterConfigEdit_11", "mpscmm-msplan-formplugin"));
                        return;
                    }
                    // An accepted type change clears the entity and the whole field entry, since
                    // the allowed entities and their fields depend on the type.
                    this.getModel().setValue(BUSINESSENTITY, null);
                    this.getModel().deleteEntryData(ENTRYENTITY);
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{BUSINESSENTITY});
                }
                setFiledMustEnable();
                break;
            case BUSINESSTYPE:
                if (newValue != null) {
                    String value = (String) newValue;
                    // checkIsModify lets some business-type switches through even when datasource
                    // data exists; only when it returns false does the guard revert the change.
                    boolean check = this.checkIsModify((String) oldValue, value);
                    if (!check && (checkEntityIsNotEmpty() || checkBillDatasIsNotEmpty())) {
                        ControlUtil.setOldValue(getView(), getModel(), getModel().getDataEntity(), "businesstype", oldValue);
                        //恢复旧值后重置字段的修改状态
                        int ordinal = getModel().getProperty("businesstype").getOrdinal();
                        getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                        this.getView().showTipNotification(ResManager.loadKDString("数据源配置不为空，不允许修改业务类型。", "ResourceRigisterConfigEdit_12", "mpscmm-msplan-formplugin"));
                        return;
                    }
                    // The type combo is narrowed to the codes allowed for the new business type,
                    // and most codes also preset the type. Example: business type 10 shows types
                    // 02 and 10 and selects 10; business type 05 shows 05 and 06 and sets an empty
                    // type so the user must choose.
                    ComboEdit comboEditType = (ComboEdit) getControl("type");
                    ComboProp property = (ComboProp) comboEditType.getProperty();
                    final List<ValueMapItem> listValue = property.getComboItems();
                    List<String> showlst = new ArrayList<>(4);
                    //按业务类型限定可选的模型类型
                    if (!StringUtils.isEmpty(value)) {
                        if ("04".equals(value)) {
                            showlst.add("04");
                            // Only business type 04 passes islock false to extracted, with 04 as
                            // the single type on offer.
                            extracted(comboEditType, listValue, showlst, false);
                            getModel().setValue("type", "04");
                        } else if ("14".equals(value)) {
                            showlst.add("02");
                            extracted(comboEditType, listValue, showlst, true);
                            // Business type 14 offers only type 02 and selects it.
                            getModel().setValue("type", "02");
                        } else if ("05".equals(value)) {
                            showlst.add("05");
                            showlst.add("06");
                            extracted(comboEditType, listValue, showlst, true);
                            getModel().setValue("type", "");
                        } else if ("06".equals(value)) {
                            showlst.add("07");
                            showlst.add("08");
                            extracted(comboEditType, listValue, showlst, true);
                            getModel().setValue("type", "");
                        } else if ("10".equals(value)) {
                            showlst.add("02");
                            showlst.add("10");
                            extracted(comboEditType, listValue, showlst, true);
                            getModel().setValue("type", "10");
                        } else if ("09".equals(value)) {
                            showlst.add("01");
                            showlst.add("02");
                            showlst.add("11");
                            extracted(comboEditType, listValue, showlst, true);
                            // Business types 09 and 11 both offer types 01, 02 and 11 and preset
                            // 02.
                            getModel().setValue("type", "02");

                        } else if ("11".equals(value)) {
                            showlst.add("01");
                            showlst.add("02");
                            showlst.add("11");
                            extracted(comboEditType, listValue, showlst, true);
                            getModel().setValue("type", "02");

                        } else if ("15".equals(value)) {
                            showlst.add("01");
                            showlst.add("02");
                            extracted(comboEditType, listValue, showlst, true);
                            getModel().setValue("type", "02");
                        } else {
                            // Any other non-empty code shows types 01, 02 and 03. The type is
                            // blanked only when the previous business-type value is non-empty and
                            // is not one of those three codes; otherwise the current type stays.
                            showlst.add("01");
                            showlst.add("02");
                            showlst.add("03");
                            extracted(comboEditType, listValue, showlst, true);
                            if(!showlst.contains(oldValue) && StringUtils.isNotEmpty((String)oldValue)){
                                getModel().setValue("type", "");
                            }
                        }
                    } else {
                        // An empty business type restores every type option from the property
                        // metadata, unfiltered.
                        List<ComboItem> items = listValue.stream().map(item -> new ComboItem(item.getName(), item.getValue())).collect(Collectors.toList());
                        comboEditType.setComboItems(items);
                        comboEditType.setEnable(TYPE, true, 0);
                    }
                }
                //如果修改业务类型，清空业务实体字段
                businesstype = (String) getModel().getValue("type");
                //变更不是一个有值的状态切换到另一个有值的状态，自动清空业务实体
                if (!StringUtils.isEmpty((String) oldValue) && !"03".equals(businesstype)) {
                    // The entity is cleared only when a non-empty business type was replaced and
                    // the resulting type is not 03; going from empty to a value keeps it.
                    this.getModel().setValue("businessentity", null);
                }
                // Runs on every branch that reaches here, including the empty business-type case,
                // so flags follow the type set above.
                setFiledMustEnable();
                break;
            case BILLFIELDTRANSFERDS:
                model = this.getModel();
                //当前行字段清空
                model.setValue(FILTERDESCDS, (Object) null, row);
                model.setValue(FILTERVALUEDS, (Object) null, row);
                // The old mapping's source bill name is kept to tell whether nameds was filled
                // from it automatically or typed by the user.
                String srcbillName = "";
                if (oldValue != null){
                    DynamicObject oldtransferds = (DynamicObject) oldValue;
                    srcbillName = oldtransferds.getString("srcbill.name");
                }
                String nameds = (String)model.getValue("nameds", row);

                if (newValue != null) {
                    //设置当前行值
                    DynamicObject billfieldtransferds = (DynamicObject) newValue;
                    // The row's source bill id is copied from the new mapping so it stays in step
                    // with the mapping.
                    model.setValue(SRCBILLDS, billfieldtransferds.get("srcbill.id"), row);
                    // A typed name, non-empty and different from the old source bill name, is
                    // kept; an empty name or one equal to the old bill name is replaced by the new
                    // mapping's source bill name.
                    if (!StringUtils.isEmpty(nameds) && !StringUtils.equals(nameds, srcbillName)) {
                        break;
                    }
                    model.setValue("nameds", billfieldtransferds.get("srcbill.name"), row);
                } else {
                    //值清空
                    if (StringUtils.isNotEmpty(nameds) && StringUtils.equals(nameds, srcbillName)) {
                        model.setValue("nameds", (Object) null);
                    }
                }

            default:
                break;
        }

    }

    /**
     * Replaces a combo's options with the metadata items whose value is in showlst, keeping
     * metadata order, then calls setEnable on the TYPE key with islock for row 0. The enable call
     * always targets TYPE, also when the combo passed in is businesstype.
     */
    private void extracted(ComboEdit comboEditType, List<ValueMapItem> listValue, List<String> showlst, boolean islock) {
        List<ComboItem> items = listValue.stream().filter(p -> showlst.contains(p.getValue()))
                .map(item -> new ComboItem(item.getName(), item.getValue())).collect(Collectors.toList());
        comboEditType.setComboItems(items);
        comboEditType.setEnable(TYPE, islock, 0);
    }

    /**
     * Decides whether a business-type change may pass the datasource guard. It returns true when
     * the new code is 01, 02 or 03 and the current type is 03, or when the old business type was
     * empty and the chosen entity is in the list for the new code, for example new code 04 with
     * entity mrp_pls_order. Every other case, including no entity, returns false.
     */
    private boolean checkIsModify(String oldValue,String newValue) {
        // Type is read before the combo is rewritten, so this is the type held before the
        // business-type change.
        String type = (String) getModel().getValue("type");
        List<String> listVal = new ArrayList<>(3);
        listVal.add("01");
        listVal.add("02");
        listVal.add("03");
        if(listVal.contains(newValue) && "03".equals(type)){
            return true;
        }else if(StringUtils.isEmpty(oldValue)){
            List<String> list = new ArrayList<>(16);
            if("01".equals(newValue)){
                list.add("mrp_demandbill_model_inh");
                list.add("mrp_supply_model_inh");
                list.add("mrp_cmpl_supplymodel");
                list.add("mrp_supply_month_order");
                list.add("mrp_supply_week_order");
            }

            if("02".equals(newValue)){
                list.add("msplan_invlevel_demand");
                list.add("msplan_invlevel_supply");
            }

            if("03".equals(newValue)){
                list.add("mrp_mftstock_demandbill");
                list.add("mrp_supply_model_mft");
            }

            if("04".equals(newValue)){
                list.add("mrp_pls_order");
            }

            DynamicObject businessentity = (DynamicObject) getModel().getValue("businessentity");
            // The entity's primary key is compared as a string with entity numbers, so a
            // codes-and-entity pair outside these lists blocks the change.
            if (businessentity != null && list.contains(String.valueOf(businessentity.getPkValue()))) {
                return true;
            }
            return false;
        }else {
            return false;
        }
    }

    /**
     * True when at least one datasource row has a name or a mapping; rows left fully blank do not
     * count as data.
     */
    private boolean checkEntityIsNotEmpty() {
        DynamicObjectCollection entryentityds = getModel().getEntryEntity(ENTRYENTITYDS);
        if (entryentityds == null || entryentityds.isEmpty()) {
            return false;
        }

        // A null or empty grid counts as empty.
        return entryentityds.stream().anyMatch(p -> StringUtils.isNotEmpty(p.getString("nameds")) || p.getDynamicObject(BILLFIELDTRANSFERDS) != null);
    }

    /**
     * Reads billDatas from the page cache as a JSON array of ResourceDataPOJO; only an array with
     * at least one element counts as data, and a missing key counts as empty.
     */
    protected boolean checkBillDatasIsNotEmpty() {
        String billDatas = (String) getPageCache().get("billDatas");
        if (StringUtils.isNotEmpty(billDatas)) {
            List<ResourceDataPOJO> datas = JSON.parseArray(billDatas, ResourceDataPOJO.class);
            return !datas.isEmpty();
        }
        return false;
    }

    /**
     * Recomputes required flags and visibility for outtosupply, the output fields and the relative
     * fields from business type and type, then clears values the current type cannot use. It runs
     * on bind and after each type, business-type or entity change, so a null code must work; it
     * falls through to the final else.
     */
    private void setFiledMustEnable() {
        String type = (String) getModel().getValue(TYPE);
        String businesstype = (String) getModel().getValue(BUSINESSTYPE);
        BasedataEdit outtosupply = (BasedataEdit) getControl("outtosupply");
        // Outtosupply is required and shown only for business type 01 or 02 with type 01; for
        // example 02 with 01 shows it, 01 with 02 hides it.
        if (("01".equals(businesstype) || "02".equals(businesstype)) && "01".equals(type)) {
            outtosupply.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, new String[]{OUTTOSUPPLY});
        } else {
            outtosupply.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, new String[]{OUTTOSUPPLY});
        }
        // Any type other than 01 drops a chosen outtosupply.
        if (!"01".equals(type)) {
            getModel().setValue(OUTTOSUPPLY, null);
        }

        BasedataEdit outputmapping = (BasedataEdit) getControl(OUTPUTMAPPING);
        BasedataEdit outputtype = (BasedataEdit) this.getView().getControl(OUTPUTTYPE);
        BasedataEdit resource = (BasedataEdit) this.getView().getControl(RELATIVERESOURCE);
        BasedataEdit transfer = (BasedataEdit) this.getView().getControl(RELATIVETRANSFER);
        BasedataEdit businessentity = (BasedataEdit) this.getView().getControl(BUSINESSENTITY);
        // The branches are tested in order and the first match wins. Example: business type 09
        // with type 11 takes the ECN branch, which relabels the relative fields and hides both
        // output fields.
        if ("01".equals(businesstype) && "02".equals(type)) {
            outputmapping.setMustInput(true);
            resource.setMustInput(true);
            transfer.setMustInput(true);
            restoreRelativeField(resource, transfer);
            // Captions are restored before showing the relative fields, so a label left from the
            // ECN case does not carry over.
            this.getView().setVisible(Boolean.TRUE, new String[]{OUTPUTTYPE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER});
        } else if ("02".equals(businesstype) && "02".equals(type)) {
            outputmapping.setMustInput(false);
            resource.setMustInput(false);
            transfer.setMustInput(false);
            restoreRelativeField(resource, transfer);
            this.getView().setVisible(Boolean.TRUE, new String[]{OUTPUTTYPE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER});
        } else if ("08".equals(businesstype) && "02".equals(type)) {
            resource.setMustInput(false);
            transfer.setMustInput(false);
            restoreRelativeField(resource, transfer);
            this.getView().setVisible(Boolean.TRUE, new String[]{OUTPUTMAPPING,RELATIVERESOURCE, RELATIVETRANSFER});
        } else if(isShowRelativeFieldOnEcn(businesstype, type)) {
            showRelativeFieldOnEcn(resource, transfer);
            this.getView().setVisible(Boolean.FALSE, new String[]{OUTPUTTYPE,OUTPUTMAPPING});
        }else if("12".equals(businesstype) && "02".equals(type)) {
            resource.setMustInput(true);
            transfer.setMustInput(true);
            restoreRelativeField(resource, transfer);
            this.getView().setVisible(Boolean.TRUE, new String[]{RELATIVERESOURCE, RELATIVETRANSFER});
        }else if("15".equals(businesstype) && ("01".equals(type) || "02".equals(type))){
            businessentity.setMustInput(true);

            if("01".equals(type)){
                outtosupply.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{OUTTOSUPPLY});
                this.getView().setVisible(Boolean.TRUE, new String[]{OUTPUTTYPE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER});
            }else{
                resource.setMustInput(false);
                transfer.setMustInput(false);
                outputmapping.setMustInput(false);
                outputtype.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{OUTPUTTYPE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER});
                this.getView().setVisible(Boolean.TRUE, new String[]{OUTTOSUPPLY});
            }
        } else {
            // Every other combination, including null codes, hides the output and relative fields
            // and makes none of them required.
            outputmapping.setMustInput(false);
            resource.setMustInput(false);
            transfer.setMustInput(false);
            restoreRelativeField(resource, transfer);
            this.getView().setVisible(Boolean.FALSE, new String[]{OUTPUTTYPE, OUTPUTMAPPING, RELATIVERESOURCE, RELATIVETRANSFER});
        }

        //模型类型不是02、11时，清空产出映射及关联字段
        if (!"02".equals(type)&&!"11".equals(type)) {
            // These writes go through setValue, so clearing outputmapping also passes through
            // propertyChanged and clears outputtype there.
            this.getModel().setValue(OUTPUTTYPE, null);
            this.getModel().setValue(OUTPUTMAPPING, null);
            this.getModel().setValue(RELATIVERESOURCE, null);
            this.getModel().setValue(RELATIVETRANSFER, null);
        }
    }

    /**
     * The ECN case is business type 09 with type 11. It is shared with the F7 filters so
     * visibility and picker filters agree.
     */
    private boolean isShowRelativeFieldOnEcn(String businessType, String modelType) {
        return "09".equals(businessType) && "11".equals(modelType);
    }

    /**
     * Relabels the two relative fields for the ECN case and records this in the page cache under
     * updateCaptionFlag, so the relabel happens once and restoreRelativeField knows to undo it.
     */
    private void showRelativeFieldOnEcn(BasedataEdit resource, BasedataEdit transfer) {
        this.getView().setVisible(Boolean.TRUE, new String[]{RELATIVERESOURCE, RELATIVETRANSFER});
        if (!hasCaptionChanged()) {
            resource.setCaption(new LocaleString(ResManager.loadKDString("待消耗数量资源配置", "ResourceCheckListFormPlugin_20", "mpscmm-msplan-formplugin")));
            transfer.hideTips();
            transfer.setCaption(new LocaleString(ResManager.loadKDString("待消耗数量匹配维度", "ResourceCheckListFormPlugin_21", "mpscmm-msplan-formplugin")));
            getPageCache().put("updateCaptionFlag", "true");
        }
    }

    /**
     * Undoes showRelativeFieldOnEcn by restoring the metadata display names, but only while the
     * flag is set, then removes the flag so the next ECN switch relabels again.
     */
    private void restoreRelativeField(BasedataEdit resource, BasedataEdit transfer) {
        if (hasCaptionChanged()) {
            resource.setCaption(resource.getProperty().getDisplayName());
            transfer.setCaption(transfer.getProperty().getDisplayName());
            getPageCache().remove("updateCaptionFlag");
        }
    }

    /**
     * Reads the flag that showRelativeFieldOnEcn stores as the text true.
     */
    private Boolean hasCaptionChanged() {
        return ConvertUtils.toBoolean(getPageCache().get("updateCaptionFlag"));
    }

    /**
     * Rebuilds the field entry from the chosen entity's metadata. Old rows are deleted, the entity
     * alias goes into databasentity, fields excluded for the known model entities are dropped, and
     * one row is created per remaining field in the map's iteration order.
     */
    private void queryMetaDataInfo() {
        getModel().deleteEntryData(ENTRYENTITY);
        // getMainEntityType throws when no entity is selected; the only caller runs this after a
        // non-null entity was chosen.
        MainEntityType dataEntityType = getMainEntityType(BUSINESSENTITY);
        if (dataEntityType != null) {
            String alias = dataEntityType.getAlias();
            getModel().setValue(DATABASENTITY, alias);
            int ordinal = getModel().getProperty("databasentity").getOrdinal();
            // databasentity is derived from the entity, so its changed flag is cleared to keep it
            // out of the user's own edits.
            getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

            //移除不需要配置的字段
            removeFields(allFields, dataEntityType);
            //构建分录
            if (allFields != null && allFields.size() > 0) {
                // Rows are created in one batch and then filled by index, so rowIndex must advance
                // in step with the key iteration.
                getModel().batchCreateNewEntryRow(ENTRYENTITY, allFields.size());
                int rowIndex = 0;
                for (String field : allFields.keySet()) {
                    buildRow(dataEntityType, rowIndex, field);
                    rowIndex++;
                }
            }
        }

        // Both controls are refreshed explicitly after the bulk write.
        this.getView().updateView(DATABASENTITY);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 需求单据模型、供应单据模型、BOM展开模型时，移除不需要配置的字段
     * @param allFields 所有字段
     * @param dataEntityType 实体类型
     */
    private void removeFields(Map<String, IDataEntityProperty> allFields, MainEntityType dataEntityType) {
        //移除不需要配置的字段
        Set<String> fieldSet = null;
        // Only these three model entities have exclusion sets; any other entity keeps all of its
        // fields.
        String entityNumber = dataEntityType.getName();
        if ("mrp_demandbill_model_inh".equals(entityNumber)) {
            //需求单据模型
            fieldSet = BillFieldTransferNotSelectFieldConst.getDemandModelNotViewFields();
        } else if ("mrp_supply_model_inh".equals(entityNumber)) {
            //供应单据模型
            fieldSet = BillFieldTransferNotSelectFieldConst.getSupplyModelNotViewFields();
        } else if ("mrp_bomexpand_model_inh".equals(entityNumber)) {
            //BOM展开模型
            fieldSet = BillFieldTransferNotSelectFieldConst.getBomModelNotViewFields();
        }
        // A null or empty exclusion set leaves the map untouched.
        if (fieldSet != null && !fieldSet.isEmpty()) {
            remove(allFields, fieldSet);
        }
    }

    /**
     * 移除字段
     * @param allFields 所有字段
     * @param fieldSet 需要移除的字段集合
     */
    private void remove(Map<String, IDataEntityProperty> allFields, Set<String> fieldSet) {
        for (String field : fieldSet) {
            if (field.contains(".")) {
            }
            allFields.remove(field);
        }
    }

    /**
     * Fills one field-entry row for a field key. signid gets the key, prefixed with the entry name
     * for fields inside an entry (qty inside entry billentry becomes billentry.qty); signname gets
     * the display name, defaultvalue only a non-blank default, and datatype the type from
     * BillFieldEntityHelper.
     */
    private void buildRow(MainEntityType dataEntityType, int rowIndex, String signid) {
        // The key comes from getAllFields of the same type, so findProperty is expected to resolve
        // it.
        DynamicProperty findProperty = (DynamicProperty) dataEntityType.findProperty(signid);
        getModel().setValue(SIGNID, signid, rowIndex);
        if (findProperty.getParent() instanceof EntryType) {
            EntryType entry = (EntryType) findProperty.getParent();
            getModel().setValue(SIGNID, entry.getName() + '.' + signid, rowIndex);
        } else {
            getModel().setValue(SIGNID, signid, rowIndex);
        }
        LocaleString signName = findProperty.getDisplayName();

        getModel().setValue(SIGNNAME, signName, rowIndex);
        Object defaultValue = findProperty.getDefaultValue();
        if (StringUtils.isNotBlank(defaultValue)) {
            getModel().setValue(DEFAULTVALUE, defaultValue, rowIndex);
        }

        //设置元数据字段信息
        String dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty);
        getModel().setValue(DATATYPE, dataType, rowIndex);

        // bizdatatype is C for text, B for org and A for basedata. OrgProp is tested before
        // BasedataProp, so a property matching both gets B; other property kinds get no
        // bizdatatype.
        if (findProperty instanceof TextProp) {
            getModel().setValue(BIZDATATYPE, "C", rowIndex);
        } else if (findProperty instanceof OrgProp) {
            getModel().setValue(BIZDATATYPE, "B", rowIndex);
        } else if (findProperty instanceof BasedataProp) {
            getModel().setValue(BIZDATATYPE, "A", rowIndex);
            BasedataProp baseData = (BasedataProp) findProperty;
            // Basedata rows also record their base entity id in srctype.
            String baseEntityId = baseData.getBaseEntityId();
            getModel().setValue(SRCTYPE, baseEntityId, rowIndex);
        }
    }

    /**
     * Resolves the selected value's primary key, which this class compares with entity numbers,
     * into its MainEntityType through MetadataServiceHelper. With nothing selected it throws a
     * KDBizException naming the field.
     */
    private MainEntityType getMainEntityType(String entityname) {
        DynamicObject accEntity = (DynamicObject) getModel().getValue(entityname);
        if (accEntity != null) {
            Object billentityPkValue = accEntity.getPkValue();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billentityPkValue.toString());
            return dataEntityType;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("无法修改%s字段，因为它不属于实体F7类型。", "ResourceRigisterConfigEdit_20", "mpscmm-msplan-formplugin"), entityname));
    }

    /**
     * Applies the required and visibility rules before data is bound, so the first render already
     * matches the stored codes.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        setFiledMustEnable();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Datasource rows are loaded first, before the combos are narrowed.
        initEntryentityds();
        DynamicObject businessentity = (DynamicObject) getModel().getValue(BUSINESSENTITY);
        // Without an entity the entry toolbar and outtosupply are disabled, as in propertyChanged.
        if (businessentity == null) {
            getView().setEnable(Boolean.FALSE, new String[]{"newentry", "deleteentry", "moveentryup", "moveentrydown", OUTTOSUPPLY});
        }
        // The business type list depends on the opening app. MRP home offers 01, 04, 12 and 13,
        // plus 05 and 06 in view mode. MPS home offers 10, 02 and 15 and sets business type 10 when
        // none is set yet.
        String parentFormId = getView().getFormShowParameter().getParentFormId();
        // The open status matters only for the MRP list, where view mode adds two extra business
        // types.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (MRP_APPHOME.equalsIgnoreCase(parentFormId)) {
            ComboEdit comboEditType = (ComboEdit) getControl("businesstype");
            ComboProp property = (ComboProp) comboEditType.getProperty();
            final List<ValueMapItem> listValue = property.getComboItems();
            List<String> showList = new ArrayList<>(2);
            showList.add("01");
            showList.add("04");
            showList.add("12");
            showList.add("13");
            if (status == OperationStatus.VIEW) {
                //查看状态下额外显示05、06
                showList.add("05");
                showList.add("06");
            }
            extracted(comboEditType, listValue, showList, true);
        } else if (MPS_APPHOME.equalsIgnoreCase(parentFormId)) {
            ComboEdit comboEditType = (ComboEdit) getControl("businesstype");
            ComboProp property = (ComboProp) comboEditType.getProperty();
            final List<ValueMapItem> listValue = property.getComboItems();
            List<String> showList = new ArrayList<>(2);
            showList.add("10");
            showList.add("02");
            showList.add("15");
            extracted(comboEditType, listValue, showList, true);
            // Only an empty business type is defaulted to 10; a stored value is kept even if it is
            // outside the list just set.
            if (StringUtils.isEmpty((String) getModel().getValue("businesstype"))) {
                getModel().setValue("businesstype", "10");
            }
        }
        // Restores the type options for the stored business type. This covers fewer codes than
        // propertyChanged: 09, 11, 14 and the rest keep the full type list here. Only 15 also
        // forces type 02.
        String value = (String) getModel().getValue("businesstype");
        if (!StringUtils.isEmpty(value)) {
            ComboEdit comboEditType = (ComboEdit) getControl("type");
            ComboProp property = (ComboProp) comboEditType.getProperty();
            final List<ValueMapItem> listValue = property.getComboItems();
            List<String> showlst = new ArrayList<>(2);
            if ("04".equals(value)) {
                showlst.add("04");
                extracted(comboEditType, listValue, showlst, false);
            } else if ("05".equals(value)) {
                showlst.add("05");
                showlst.add("06");
                extracted(comboEditType, listValue, showlst, true);
            } else if ("06".equals(value)) {
                showlst.add("07");
                showlst.add("08");
                extracted(comboEditType, listValue, showlst, true);
            } else if ("10".equals(value)) {
                showlst.add("02");
                showlst.add("10");
                extracted(comboEditType, listValue, showlst, true);
            } else if ("15".equals(value)) {
                showlst.add("01");
                showlst.add("02");
                extracted(comboEditType, listValue, showlst, true);
                getModel().setValue(TYPE, "02");
            }
        }
    }

    /**
     * Enables both setup buttons only when the enable field holds 1; any other value, including
     * null, disables them.
     */
    @Override
    public void afterLoadData(EventObject e) {
        if ("1".equals(getModel().getValue("enable"))) {
            //启用状态，资源注册数据配置和数据索引配置按钮可用
            getView().setEnable(Boolean.TRUE, new String[]{"bardatasourcesetup"});
            getView().setEnable(Boolean.TRUE, new String[]{"barindexsetup"});


        } else {
            //未启用状态，分别置灰资源注册数据配置和数据索引配置按钮
            getView().setEnable(Boolean.FALSE, new String[]{"bardatasourcesetup"});
            getView().setEnable(Boolean.FALSE, new String[]{"barindexsetup"});

        }

    }

    /**
     * Fills the datasource grid from mrp_resource_dataconfig rows whose cgnumber is this config.
     * The source id is copyId from the show parameters, replaced by the current primary key when
     * that is set; with neither, or without the grid control, nothing is loaded.
     */
    private void initEntryentityds() {
        Long cgnumberId = 0l;
        Long copyId = (Long) getView().getFormShowParameter().getCustomParam("copyId");
        if (copyId != null && copyId != 0l) {
            cgnumberId = copyId;
        }

        // A saved record's own id takes precedence over copyId, so after saving a copy the grid
        // reloads from the new record.
        Long id = (Long) getModel().getDataEntity().getPkValue();
        if (id != null && id != 0l) {
            cgnumberId = id;
        }

        EntryGrid entryentityds = (EntryGrid) this.getView().getControl(ENTRYENTITYDS);
        if (entryentityds == null) {
            return;
        }

        if (cgnumberId == 0) {
            return;
        }

        // Existing rows are removed first, so repeated calls such as the reload after each save do
        // not duplicate rows.
        getModel().deleteEntryData(ENTRYENTITYDS);

        QFilter cgnumberfilter = new QFilter("cgnumber", "=", cgnumberId);
        // Rows come back sorted by number, which fixes their order in the grid.
        DynamicObjectCollection resourceDataconfig = QueryServiceHelper.query("mrp_resource_dataconfig", "id,number,name,billfieldtransfer,billfieldtransfer.srcbill.id,billfieldtransfer.srcbill.number,filter_tag,creator.id,createtime,modifier.id,modifytime,issystemdesign", new QFilter[]{cgnumberfilter}, "number");
        if (resourceDataconfig == null || resourceDataconfig.isEmpty()) {
            return;
        }
        // The grid's model is cast to AbstractFormDataModel to use the batch TableValueSetter
        // path, wrapped in beginInit and endInit.
        AbstractFormDataModel model = ((AbstractFormDataModel) entryentityds.getModel());
        TableValueSetter vs = new TableValueSetter(fields);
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

            // A row never modified shows its creator and creation time in the modifier columns.
            if (modifier == null || modifier == 0l) {
                modifier = creator;
            }
            if (modifytime == null) {
                modifytime = createtime;
            }

            // For a copy each row becomes a new datasource: id 0 marks it as new for
            // syncResourceDataconfigData, a fresh number comes from the code rule, and creator,
            // modifier and times are reset.
            if (copyId != null && copyId != 0l) {
                //复制的时候，数据重置
                idds = 0l;
                number = getDataSourceNumber();
                creator = 0l;
                createtime = new Date();
                modifier = 0l;
                modifytime = new Date();
            }

            // Values follow the order of fields; filterdescds is rendered from the stored filter
            // and the source bill number.
            vs.addRow(new Object[]{idds, number, name, billfieldtransfer, srcbillId, filter,
                    translateJsonString(filter, srcbillNumber), creator, createtime, modifier, modifytime, issystemdesign});
        }

        model.batchCreateNewEntryRow(ENTRYENTITYDS, vs);
        model.endInit();

        // 字段值修改后，如果修改前后相等则不会加入修改集，这里需要设置false，避免in会话的时候提示点击保存
        this.getModel().setDataChanged(false);
        this.getView().updateView(ENTRYENTITYDS);
    }

    /**
     * Clicking the filter description cell opens the condition editor for that row, but only once
     * the row has a field mapping, because the editor needs the mapping's source bill number.
     */
    public void cellClick(CellClickEvent e){
        String fieldKey = e.getFieldKey();
        int row = e.getRow();
        //单击筛选条件描述单元格时打开条件设置
        if (FILTERDESCDS.equals(fieldKey)) {
            DynamicObject bill = (DynamicObject) getModel().getValue(BILLFIELDTRANSFERDS,row);
            if (bill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写实体字段映射编码。", "ResourceRigisterConfigEdit_9", "mpscmm-msplan-formplugin"));
                return;
            }
            openConditionSet(row,bill);
        }
    }

    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    public void cellDoubleClick(CellClickEvent e){

    }
    /**
     * 打开筛选条件设置页面
     */
    private void openConditionSet(int row, DynamicObject bill) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mrp_getdatacondition_set");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "conditionsetcallback"));
        Map<String, Object> params = new HashMap<>(16);
        Object filterds = this.getModel().getValue(FILTERVALUEDS,row);
        String status = (String)getModel().getValue("status");
        String number = "";
        if (bill != null){
            number = bill.getString("srcbill.number");
            params.put("number",number);
        }
        params.put("filter", filterds);
        params.put("row",row);
        params.put("status",status);
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }

    /**
     * 关闭筛选条件设置页面的返回值处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("conditionsetcallback".equals(event.getActionId())) {
            Map<String, Object> data = (Map<String,Object>)event.getReturnData();
            if (data != null){
                String filter = (String)data.get("filter");
                String number = (String) data.get("number");
                int row =  (int)data.get("row");
                // The description is rebuilt from the returned filter and number before both
                // values are written to the row.
                String filterDesc = translateJsonString(filter,number);
                getModel().setValue(FILTERVALUEDS, filter, row);
                getModel().setValue(FILTERDESCDS, filterDesc, row);
            }
        }
    }

    /**
     * 将筛选条件JSON字符串转化为描述文本
     */
    protected String translateJsonString(String filters,String number) {
        if (!StringUtils.isBlank(filters) && !StringUtils.isBlank(number) ) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filters, FilterCondition.class);
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);

            String filterStr = this.convertFilterCondition(filterCondition, mainType);
            FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
            UserService userService = new UserService();
            fb.setUserService(userService);
            fb.buildFilter(false);

            if (filterStr.length() > 2000) {
                filterStr = filterStr.substring(0, 1990);
                filterStr = filterStr + "...";
            }

            return  filterStr;
        }
        return null;
    }

    /**
     * 取数条件转换，主要转换@this
     * @param filterCondition
     * @return
     */
    protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {
        List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
        Iterator simpleFilterRowIterator = simpleFilterRows.iterator();
        StringBuilder filterStr = new StringBuilder();
        List<SimpleFilterRow> filterRow= new ArrayList<>(16);
        FilterCondition fc = new FilterCondition();
        // row counts from 1, so size == row marks the last row, which gets no trailing logic word.
        int row = 1;
        int size = simpleFilterRows.size();
        while(true) {
            while(simpleFilterRowIterator.hasNext()) {
                SimpleFilterRow simpleFilterRow = (SimpleFilterRow)simpleFilterRowIterator.next();
                String leftBracket = simpleFilterRow.getLeftBracket();
                String rightBracket = simpleFilterRow.getRightBracket();
                // Brackets are blanked so FilterBuilder renders only the condition; they are
                // written by hand around its text and put back on the row afterwards.
                simpleFilterRow.setLeftBracket("");
                simpleFilterRow.setRightBracket("");
                String logicDesc = "";

                String logic = simpleFilterRow.getLogic();
                // Logic 1 joins with the OR word; any other value, null included, joins with AND.
                if ("1".equals(logic)) {
                    logicDesc = ResManager.loadKDString("或者", "ResourceRigisterConfigEdit_14", "mpscmm-msplan-formplugin");
                } else {
                    logicDesc = ResManager.loadKDString("并且", "ResourceRigisterConfigEdit_15", "mpscmm-msplan-formplugin");
                }

                String fieldName = simpleFilterRow.getFieldName();
                List<FilterValue> filterValues = simpleFilterRow.getValue();
                UserService userService = new UserService();
                // Example: field qty_mmc_formula with formula "@this" * 2 becomes qty, the formula
                // word, then qty * 2, each token replaced by its display name when it names a
                // property. A null first value is treated as an empty formula.
                if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {
                    String value = filterValues.get(0).getValue() == null?"":(String) ((FilterValue)filterValues.get(0)).getValue();
                    fieldName = fieldName.replaceAll("_mmc_formula", "");
                    if (value.contains("@this")) {
                        value = value.replaceAll("\"@this\"", fieldName);
                    }
                    // Whitespace runs collapse to single spaces, so the split below does not
                    // produce empty tokens between words.
                    value = value.replaceAll("\\s+", " ");
                    value = fieldName.concat(" ").concat(ResManager.loadKDString("计算公式", "ResourceRigisterConfigEdit_16", "mpscmm-msplan-formplugin")).concat(" ").concat(value);
                    filterStr.append(leftBracket);
                    if (value.length() > 0) {
                        String[] valueParts = value.split(" ");
                        for (String token : valueParts) {
                            DynamicProperty dynamicProperty = mainType.getProperty(token);
                            if (dynamicProperty != null && dynamicProperty.getDisplayName() != null) {
                                String displayName = dynamicProperty.getDisplayName().toString();
                                filterStr.append(displayName).append(' ');
                            } else {
                                filterStr.append(token).append(' ');
                            }
                        }
                    }

                    if (size == row) {
                        filterStr.append(rightBracket).append(' ');
                    } else {
                        filterStr.append(rightBracket).append(' ').append(logicDesc).append(' ');
                    }

                    simpleFilterRow.setCompareType("37");
                    simpleFilterRow.setFieldName(fieldName);
                    simpleFilterRow.setValue(new ArrayList(0));
                } else {
                    // Each non-formula row goes through a one-row FilterCondition to get its own
                    // text; the list is cleared so the next row reuses it.
                    filterRow.add(simpleFilterRow);
                    fc.setFilterRow(filterRow);
                    FilterBuilder fb = new FilterBuilder(mainType, fc, false);
                    fb.setUserService(userService);
                    fb.buildFilter(false);
                    filterRow.clear();

                    if (size == row) {
                        filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ');
                    } else {
                        filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(logicDesc).append(' ');
                    }
                }

                simpleFilterRow.setLeftBracket(leftBracket);
                simpleFilterRow.setRightBracket(rightBracket);
                ++row;
            }

            return filterStr.toString();
        }
    }

    /**
     * 来源数据数据源做检验及其为空验证判断
     *
     * @param e
     */
    private void validateResourceData(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection entryentityds = getModel().getEntryEntity(ENTRYENTITYDS);
        if (entryentityds == null || entryentityds.isEmpty()) {
            return;
        }

        Set<Long> entryIds = new HashSet<>(16);
        List<String> numbers = new ArrayList<>(16);

        //新增的数据
        List<String> addNumbers = new ArrayList<>(16);
        //修改的数据
        List<String> updateNumbers = new ArrayList<>(16);
        for (DynamicObject entryentity : entryentityds) {
            Long idds = entryentity.getLong("idds.id");
            String numberds = entryentity.getString("numberds");

            // A row with an id counts as an update and one without as new; rows reset by a copy
            // have id 0 and are checked as new.
            if (idds != 0) {
                entryIds.add(idds);
                updateNumbers.add(numberds);
            } else {
                addNumbers.add(numberds);
            }
            numbers.add(numberds);
        }



        if (!numbers.isEmpty()) {
            // Example: numbers A, B, A group to A with count 2 and B with count 1, so only A is
            // reported.
            List<String> resultList = numbers.stream()
                    .collect(Collectors.groupingBy(m -> m, Collectors.counting())).entrySet()
                    .stream()
                    .filter(entry -> entry.getValue() > 1)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            if (!resultList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据源编码存在重复。", "ResourceRigisterConfigEdit_17", "mmc-mrp-formplugin"), resultList));
                e.setCancel(true);
                return;
            }
        }

        if (!addNumbers.isEmpty()) {
            // For new rows any stored record with the same number is a conflict.
            QFilter numberfilter = new QFilter("number", "in", addNumbers);
            DynamicObjectCollection resources = QueryServiceHelper.query("mrp_resource_dataconfig", "number", new QFilter[]{numberfilter});
            if (resources != null && !resources.isEmpty()) {
                //新增的数据源中存在编码已经重复的数据
                List<String> addList = resources.stream().map(m -> m.getString("number")).collect(Collectors.toList());
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据源编码已经存在。", "ResourceRigisterConfigEdit_18", "mpscmm-msplan-formplugin"), addList));
                e.setCancel(true);
                return;
            }
        }

        if (!updateNumbers.isEmpty()) {
            QFilter numberfilter = new QFilter("number", "in", updateNumbers);
            // Excluding the grid's own ids lets a saved row keep its number while a clash with any
            // other record, including those of other configurations, is still caught.
            numberfilter.and(new QFilter("id", "not in", entryIds));
            DynamicObjectCollection resources = QueryServiceHelper.query("mrp_resource_dataconfig", "id,number", new QFilter[]{numberfilter});
            if (resources != null && !resources.isEmpty()) {
                //修改的数据源中存在编码已经重复的数据
                List<String> updateList = resources.stream().map(m -> m.getString("number")).collect(Collectors.toList());
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：数据源编码已经存在。", "ResourceRigisterConfigEdit_18", "mpscmm-msplan-formplugin"), updateList));
                e.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
            validateResourceData(e);
        } else if (e.getSource() instanceof Delete) {
            Long id = (Long) getModel().getDataEntity().getPkValue();
            if (id == null || id == 0l) {
                return;
            }

            QFilter cgnumberfilter = new QFilter("cgnumber", "=", id);
            //查询当前配置下的数据源
            DynamicObjectCollection resourceDataconfigs = QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG, "id,number", new QFilter[]{cgnumberfilter});
            if (resourceDataconfigs == null || resourceDataconfigs.isEmpty()) {
                return;
            }

            //构造信息，统一检验，进行提示
            Map<Object, String> mapObj = resourceDataconfigs.stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getString("number")));
            // If any datasource is referenced the delete is cancelled and all messages are shown.
            // Otherwise this config's datasource rows are deleted once the config delete has
            // succeeded.
            String message = baseDataCheckRefrence(mapObj);
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                e.setCancel(true);
            } else {
                // The id is kept in the page cache for afterDoOperation, which deletes the
                // datasources only after the config delete succeeded.
                this.getPageCache().put("delCgnumber", String.valueOf(id));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ((e.getSource() instanceof Save || e.getSource() instanceof Submit) && e.getOperationResult().isSuccess()) {
            try (TXHandle txHandle = TX.required()) {
                //同步数据源配置数据
                try {
                    // An exception from the sync is shown as a message and the transaction is
                    // marked for rollback instead of being rethrown.
                    syncResourceDataconfigData();
                } catch (Exception exception) {
                    this.getView().showMessage(exception.getMessage(), exception.getMessage(), MessageTypes.Default);
                    txHandle.setRollback(true);
                }
            }
            // copyId is dropped so the reload below does not take the copy branch again and reset
            // every row's id and number.
            getView().getFormShowParameter().getCustomParams().remove("copyId");
            initEntryentityds();
        } else if (e.getSource() instanceof Delete) {
            String cgnumberStr = this.getPageCache().get("delCgnumber");
            // The cached id is removed whatever the outcome, so a failed delete does not leave it
            // for a later one.
            this.getPageCache().remove("delCgnumber");
            if (e.getOperationResult().isSuccess() && StringUtils.isNotEmpty(cgnumberStr)) {
                //删除当前配置下的数据源
                DeleteServiceHelper.delete(MRP_RESOURCE_DATACONFIG, new QFilter[]{new QFilter("cgnumber", "=", Long.valueOf(cgnumberStr))});
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp prop = e.getEntryProp();
        String key = prop.getName();
        if (ENTRYENTITYDS.equals(key)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowData : rowDataEntities
            ) {
                int row = rowData.getRowIndex();
                String numberds = (String) getModel().getValue("numberds", row);
                if (StringUtils.isEmpty(numberds)) {
                    getModel().setValue("numberds", getDataSourceNumber(), row);
                }
            }
        }
    }

    /**
     * Asks the code rule of mrp_resource_dataconfig for the next number using a blank new object.
     * On failure it shows the error and returns an empty string, so the row is left without a
     * number.
     */
    protected String getDataSourceNumber() {
        String number = "";
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mrp_resource_dataconfig");
            number = CodeRuleServiceHelper.getNumber("mrp_resource_dataconfig", dynamicObject, null);
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
            return number;
        }
        return number;
    }

    /**
     * 同步资源供应需求数据
     */
    private void syncResourceDataconfigData() {
        DynamicObjectCollection entryentityds = getModel().getEntryEntity(ENTRYENTITYDS);
        if (entryentityds != null && !entryentityds.isEmpty()) {
            List<DynamicObject> addDynamicObject = new ArrayList<>(16);
            List<DynamicObject> updateDynamicObject = new ArrayList<>(16);

            Object pkValue = this.getModel().getDataEntity().getPkValue();
            QFilter cgnumberfilter = new QFilter("cgnumber", "=", pkValue);
            // Stored records are loaded by cgnumber into a map keyed by id; a grid row whose id is
            // not in the map is skipped.
            Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(MRP_RESOURCE_DATACONFIG, "id,number,name,billfieldtransfer,sourcetype,filter_tag,modifier,modifytime,status", new QFilter[]{cgnumberfilter});
            for (DynamicObject entryentity : entryentityds) {
                Long idds = entryentity.getLong("idds.id");
                String numberds = entryentity.getString("numberds");
                String nameds = entryentity.getString("nameds");
                DynamicObject billfieldtransferds = entryentity.getDynamicObject("billfieldtransferds");

                String filterds = entryentity.getString("filtervalueds");

                //无id的分录新增，有id的分录比较后更新
                if (idds == null || idds == 0l) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(MRP_RESOURCE_DATACONFIG);
                    dynamicObject.set("number", numberds);
                    dynamicObject.set("name", nameds);
                    dynamicObject.set("cgnumber", getModel().getDataEntity());
                    dynamicObject.set("billfieldtransfer", billfieldtransferds);
                    dynamicObject.set("filter_tag", filterds);
                    dynamicObject.set("enable", "1");
                    dynamicObject.set("status", "C");
                    // A blank app id falls back to mrp as the source type.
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
                    if (dynamicObject == null) {
                        continue;
                    }

                    String number = dynamicObject.getString("number");
                    String name = dynamicObject.getString("name");
                    DynamicObject billfieldtransfer = dynamicObject.getDynamicObject("billfieldtransfer");
                    String filter_tag = dynamicObject.getString("filter_tag");


                    boolean isChange = false;
                    if (!Objects.equals(number, numberds)) {
                        dynamicObject.set("number", numberds);
                        isChange =true;
                    }
                    if (!Objects.equals(name, nameds)) {
                        dynamicObject.set("name", nameds);
                        isChange =true;
                    }
                    // The mapping is replaced only when both stored and grid values are non-null
                    // and their keys differ.
                    if (billfieldtransfer != null && billfieldtransferds != null
                            && !Objects.equals(billfieldtransfer.getPkValue(), billfieldtransferds.getPkValue())) {
                        dynamicObject.set("billfieldtransfer", billfieldtransferds);
                        isChange =true;
                    }
                    if (!Objects.equals(filter_tag, filterds)) {
                        dynamicObject.set("filter_tag", filterds);
                        isChange =true;
                    }

                    // Unchanged rows are not written, so their status stays as stored.
                    if (isChange){
                        dynamicObject.set("status", "C");
                        updateDynamicObject.add(dynamicObject);
                    }
                }

            }

            // New records go through save and changed ones through update, each as one batch.
            if (!addDynamicObject.isEmpty()) {
                SaveServiceHelper.save(addDynamicObject.toArray(new DynamicObject[0]), OperateOption.create());
            }

            if (!updateDynamicObject.isEmpty()) {
                SaveServiceHelper.update(updateDynamicObject.toArray(new DynamicObject[0]), OperateOption.create());
            }
        }


        //删除界面上已删除的分录对应的数据
        String idsStr = (String) getPageCache().get("delIds");
        if (StringUtils.isNotEmpty(idsStr)) {
            // delIds holds a JSON set of ids written by beforeDeleteRow.
            Set<Object> delIds = (Set<Object>) SerializationUtils.fromJsonString(idsStr, HashSet.class);
            if (delIds != null && !delIds.isEmpty()) {
                QFilter qFilter = new QFilter("id", "in", delIds);
                DeleteServiceHelper.delete(MRP_RESOURCE_DATACONFIG, new QFilter[]{qFilter});
            }

            // The key is cleared once handled, so the next save does not delete the same ids
            // again.
            getPageCache().remove("delIds");
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Only datasource rows are checked and queued; rows of the field entry are not datasources.
        if (!ENTRYENTITYDS.equals(e.getEntryProp().getName())) {
            return;
        }
        // Only rows already saved carry an idds value; new rows are removed without any check or
        // queuing.
        int[] rows = e.getRowIndexs();

        //构造信息，统一检验，进行提示
        Map<Object, String> mapObj = new HashMap<>(16);
        for (int row : rows) {
            DynamicObject dynamicObject = ((DynamicObject) getModel().getValue("idds", row));
            if (dynamicObject != null) {
                mapObj.put(dynamicObject.getPkValue(), (String) getModel().getValue("numberds", row));
            }
        }

        //进行检验
        String message = baseDataCheckRefrence(mapObj);

        if (StringUtils.isNotEmpty(message)) {
            this.getView().showTipNotification(message);
            e.setCancel(true);
        } else {
            Set<Object> delIds = null;
            // Ids from several deletes before a save are merged with those already cached.
            String idsStr = (String) getPageCache().get("delIds");
            if (StringUtils.isNotEmpty(idsStr)) {
                delIds = (Set<Object>) SerializationUtils.fromJsonString(idsStr, HashSet.class);
            }
            if (delIds == null) {
                delIds = new HashSet<>(16);
            }

            //将界面删除的数据id暂存起来，点击界面保存的时候才真正的进行删除
            if (!mapObj.isEmpty()) {
                delIds.addAll(mapObj.keySet());
            }

            getPageCache().put("delIds", SerializationUtils.toJsonString(delIds));
        }
    }

    /**
     * 校验数据，是否数据源已经在使用了
     *
     * @param objmap id和编码对应关系
     * @return
     */
    protected String baseDataCheckRefrence(Map<Object, String> objmap) {

        if (objmap == null || objmap.isEmpty()) {
            return null;
        }

        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.setDraftValidReference(true);
        BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(MRP_RESOURCE_DATACONFIG);
        Map<Object, BaseDataCheckRefrenceResult> map = checker.checkRef(entityType, objmap.keySet().toArray());
        StringBuilder message = new StringBuilder();
        for (Map.Entry<Object, BaseDataCheckRefrenceResult> entry : map.entrySet()) {
            BaseDataCheckRefrenceResult refrenceResult = entry.getValue();

            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
            String billName = refMainType.getDisplayName().toString();
            // The raw column name is the fallback label. The loop swaps in a field's display name
            // when its alias matches the column, or a multi-basedata field's name when the
            // reference runs through the fbasedataid column of that field's table.
            String fieldName = refrenceResult.getRefenceKey().getRefCol();

            for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
                    fieldName = ((IFieldHandle) property).getDisplayName().toString();
                    break;
                } else if (property instanceof MulBasedataProp && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid") && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(), property.getAlias())) {
                    fieldName = property.getDisplayName().toString();
                    break;
                }
            }

            String refMessage = String.format(ResManager.loadKDString("“%1s”：存在引用不能被删除，“%2s”的字段“%3s”引用了此数据。", "ResourceRigisterConfigEdit_19", "mmc-mrp-formplugin"),
                    objmap.get(entry.getKey()), billName, fieldName);
            message.append(refMessage);
        }

        return message.toString();
    }


    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        // The key is lowercased before comparison, so case differences in the toolbar key still
        // match.
        String itemKey = e.getItemKey().toLowerCase();
        if (BARDATASOURCESETUP.equals(itemKey)) {
            dataSourceSetUp();
        } else if (BARINDEXSETUP.equals(itemKey)) {
            dataindexSetUp();
        }
    }

    /**
     * Opens the datasource manager in a new main tab with this config's id as resourcenumid; an
     * unsaved config raises a KDBizException instead.
     */
    private void dataSourceSetUp() {
        Boolean flag = checkDataStatus();
        if (flag) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORMID);
            Long dymAccId = (Long) this.getModel().getValue("id");
            showParameter.setCustomParam(RESOURCENUMID, String.valueOf(dymAccId));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else {
            throw new KDBizException(ResManager.loadKDString("未保存的资源注册配置数据无法进行数据源配置。", "ResourceRigisterConfigEdit_4", "mpscmm-msplan-formplugin"));
        }
    }

    /**
     * Opens the mrp_indexconfig list filtered to resourcenum equal to this config's id and passes
     * the id as resourceindexid; an unsaved config raises a KDBizException instead.
     */
    private void dataindexSetUp() {
        Boolean flag = checkDataStatus();

        if (flag) {
            Long resourceId = (Long) this.getModel().getValue("id");

            ListShowParameter fsp = new ListShowParameter();
            fsp.setBillFormId(MRP_INDEXCONFIG);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            QFilter filter = new QFilter(RESOURCENUM,"=", resourceId);
            ListFilterParameter listFilter = new ListFilterParameter();
            listFilter.setFilter(filter);
            fsp.setListFilterParameter(listFilter);

            fsp.setCustomParam(CUSTPARAM_RESOURCEID, resourceId);
            getView().showForm(fsp);
        } else {
            throw new KDBizException(ResManager.loadKDString("未保存的资源注册配置数据不可进行索引配置。", "ResourceRigisterConfigEdit_5", "mpscmm-msplan-formplugin"));
        }
    }


    /**
     * A record counts as saved when its id is non-null and its text is not 0.
     */
    private boolean checkDataStatus() {
        Object id = this.getModel().getValue("id");
        if (id == null || "0".equals(id.toString())) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (RELATIVETRANSFER.equals(key)) {
            beforeRelativeMatchDimensionSelect(e);
        } else if (BUSINESSENTITY.equals(key)) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            String type = (String) getModel().getValue(TYPE);
            String businesstype = (String) getModel().getValue("businesstype");
            QFilter filter = null;
            // The entity list depends on both codes. Example: type 02 with business type 12 allows
            // only mrp_cps_require; a combination with no case adds no filter.
            if("01".equals(type)){
                if("01".equals(businesstype)){
                    List<String> list = new ArrayList<>(16);
                    list.add("mrp_supply_model_inh");
                    list.add("mrp_cmpl_supplymodel");
                    list.add("mrp_supply_month_order");
                    list.add("mrp_supply_week_order");
                    filter = new QFilter("number", "in", list);
                }else if("02".equals(businesstype)){
                    filter = new QFilter("number", "=", "msplan_invlevel_supply");
                }else if("03".equals(businesstype) || "08".equals(businesstype)){
                    filter = new QFilter("number", "=", "mrp_supply_model_mft");
                }else if("09".equals(businesstype)){
                    filter = new QFilter("number", "=", "pdm_effectrange_supply_m");
                }else if("11".equals(businesstype)){
                    filter = new QFilter("number", "=", "pdm_effectrange_supply_m");
                }else if("12".equals(businesstype)){
                    filter = new QFilter("number", "=", "mrp_cps_supply");
                }
            }else if("02".equals(type)){
                if("01".equals(businesstype)){
                    filter = new QFilter("number", "=", "mrp_demandbill_model_inh");
                }else if("02".equals(businesstype)){
                    filter = new QFilter("number", "=", "msplan_invlevel_demand");
                }else if("03".equals(businesstype) || "08".equals(businesstype)){
                    filter = new QFilter("number", "=", "mrp_mftstock_demandbill");
                }else if("09".equals(businesstype)){
                    filter = new QFilter("number", "=", "mrp_demandbill_model_eco");
                }else if("11".equals(businesstype)){
                    filter  = new QFilter("number", "=", "pdm_effectrange_demand_m");
                }else if("12".equals(businesstype)){
                    filter = new QFilter("number", "=","mrp_cps_require");
                }
            }else if("03".equals(type)){
                //取该分组下的实体
                filter =  new QFilter("number", "in", getEntityList(BOMEXPAND_ID));
            }else if("08".equals(type)){
                filter = new QFilter("number", "=", "mrp_resourcesup");
            }else if("07".equals(type)){
                filter = new QFilter("number", "=", "mrp_resourcereq");
            }else if("06".equals(type)){
                filter = new QFilter("number", "=", "mrp_resourcelist");
            }else if("05".equals(type)){
                filter = new QFilter("number", "=", "mrp_resourceplan");
            }else if("04".equals(type)){
                filter = new QFilter("number", "=", "mrp_pls_order");
            } else if("10".equals(type)){
                List<String> list = new ArrayList<>(16);
                list.add("mps_pls_order");
                list.add("mps_pls_assignedorder");
                list.add("mps_resourcemodel");
                list.add("mps_routemmodel");
                list.add("mps_demandbill_model_inh");
                list.add("mps_unscheduledorders");
                list.add("pfcs_unscheduledorders");
                filter = new QFilter("number", "in", list);
            }else if("11".equals(type)){
                filter = new QFilter("number", "=", "mrp_supply_model_eco");
            }


            if (filter != null) {
                List<QFilter> filters = new ArrayList<>();
                filters.add(filter);
                listShowParameter.getListFilterParameter().setQFilters(filters);
            }
        } else if (OUTPUTMAPPING.equals(key) && getModel().getValue(BUSINESSENTITY) != null) {
            DynamicObject businessEntityType = (DynamicObject) getModel().getValue(BUSINESSENTITY);
            Object entityNumber = businessEntityType.get("id");
            QFilter filter = new QFilter("srcbill", "=", entityNumber);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        } else if (OUTTOSUPPLY.equals(key) && getModel().getValue(BUSINESSENTITY) != null) {
            DynamicObject businessEntityType = (DynamicObject) getModel().getValue(BUSINESSENTITY);
            Object entityNumber = businessEntityType.get("id");
            QFilter filter = new QFilter("destbill", "=", entityNumber);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        } else if (BILLFIELDTRANSFERDS.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            DynamicObject businessentity = (DynamicObject) getModel().getValue(BUSINESSENTITY);
            if (businessentity != null){
                // Row mappings are limited to those whose destination bill is the chosen entity;
                // with no entity the list is unfiltered.
                QFilter filter =  new QFilter("destbill.id", "=", businessentity.getPkValue());
                showParameter.getListFilterParameter().setFilter(filter);
            }
        }else if(RELATIVERESOURCE.equals(key)){
            beforeRelativeResourceSelect(e);
        }
    }

    /**
     * In the ECN case only match-dimension mappings from mrp_supply_model_eco to
     * pdm_effectrange_supply_m are offered. Otherwise any match-dimension mapping into an entity
     * under BOMEXPAND_ID is offered, from the chosen entity when one is set.
     */
    private void beforeRelativeMatchDimensionSelect(BeforeF7SelectEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        if (isShowRelativeFieldOnEcn()) {
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(new QFilter("ismatchdim","=","1"));
            filters.add(new QFilter("srcbill.id", "=", "mrp_supply_model_eco"));
            filters.add(new QFilter("destbill.id", "=", "pdm_effectrange_supply_m"));
            listShowParameter.getListFilterParameter().setQFilters(filters);
        } else {
            List<QFilter> filters = new ArrayList<>(16);
            List<String> destlist =getEntityList(BOMEXPAND_ID);
            QFilter destFilter = new QFilter("destbill.number", "in", destlist);

            QFilter ismatchdim =  new QFilter("ismatchdim","=","1");
            filters.add(destFilter);
            filters.add(ismatchdim);

            DynamicObject businessentity = (DynamicObject) getModel().getValue(BUSINESSENTITY);
            if (businessentity != null){
                filters.add(new QFilter("srcbill.id", "=", businessentity.getPkValue()));
            }
            listShowParameter.getListFilterParameter().setQFilters(filters);
        }
    }

    private boolean isShowRelativeFieldOnEcn() {
        String modelType = (String) getModel().getValue(TYPE);
        String businessType = (String) getModel().getValue(BUSINESSTYPE);
        return isShowRelativeFieldOnEcn(businessType, modelType);
    }

    /**
     * The ECN case lists configs of type 01 with business type 09 or 11; every other case lists
     * configs of type 03.
     */
    private void beforeRelativeResourceSelect(BeforeF7SelectEvent e) {
        if (isShowRelativeFieldOnEcn()) {
            e.addCustomQFilter(new QFilter("type", "=", "01"));
            e.addCustomQFilter(new QFilter("businesstype", "in", new String[]{"09", "11"}));
        } else {
            e.addCustomQFilter(new QFilter("type", "=", "03"));
        }
    }

    /**
     * 获取指定父级下的实体编码
     *
     * @param typeId 父级ID
     * @return
     */
    private List<String> getEntityList(String typeId){
        String oql = "select fnumber from T_META_ENTITYDESIGN where fparentid = ?";
        try (DataSet dataSet = DB.queryDataSet(ResourceRigisterConfigEdit.class.getName(), DBRoute.meta, oql, new Object[]{typeId})) {
            List<String> list=new ArrayList<>(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fid = (String) row.get("fnumber");
                list.add(fid);
            }

            return list;
        }
    }

    /**
     * Copies the parent view's caption onto the form being opened; a missing parent view or an
     * empty caption leaves the default caption.
     */
    private void setCaptionByParentCaption(FormShowParameter formShowParameter) {
        IFormView parentView = SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
        if (parentView == null) {
            return;
        }

        String caption = parentView.getFormShowParameter().getCaption();
        if (StringUtils.isEmpty(caption)) {
            return;
        }

        formShowParameter.setCaption(caption);
    }

}
