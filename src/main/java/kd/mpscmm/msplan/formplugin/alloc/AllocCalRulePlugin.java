/*
 * Form plugin for an allocation rule bill. Each entry row picks a base-data source, a field
 * mapping to the reference data model, and a data range filter. registerListener routes F7 lookups
 * to beforeF7Select, which narrows the source and mapping choices. It routes clicks on the range
 * field to click, which opens a filter page whose reply comes back in closedCallBack. Each row
 * stores the range twice: the serialized FilterCondition in datarangejson_tag and a readable
 * description in datarange, which is rebuilt on bind. Switching away from an algorithm flagged
 * isref asks for confirmation, and the old algorithm id is kept in the page cache so
 * confirmCallBack can restore it.
 */
package kd.mpscmm.msplan.formplugin.alloc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocPageShowHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.FilterParams;

/**
 * @description: 分配规则插件
 */
public class AllocCalRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the click handler for the range text field and as the F7
        // handler for both the source and mapping fields; without these, click and beforeF7Select
        // never fire.
        TextEdit datarange = this.getControl("datarange");
        datarange.addClickListener(this);
        BasedataEdit dataSource = (BasedataEdit) this.getControl("datasource");
        dataSource.addBeforeF7SelectListener(this);
        BasedataEdit datamapping = (BasedataEdit) this.getControl("datamapping");
        datamapping.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //数据范围以json解析显示
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // A row gets a description only when it has a source and saved JSON; the source's primary
        // key, cast to String, is used as the entity number to load metadata, so the condition is
        // resolved against that entity.
        for (DynamicObject entry : entryentity){
            DynamicObject datasource = (DynamicObject) entry.get("datasource");
            if(datasource != null){
                String datarangejson = entry.getString("datarangejson_tag");
                if(StringUtils.isNotEmpty(datarangejson)){
                    FilterCondition condition = SerializationUtils.fromJsonString(datarangejson, FilterCondition.class);

                    MainEntityType mainType = MetadataServiceHelper.getDataEntityType((String) datasource.getPkValue());
                    FilterBuilder filterBuilder = new FilterBuilder(mainType, condition);
                    // The description is read only after buildFilter has processed the
                    // deserialized condition against the entity type.
                    filterBuilder.buildFilter();
                    entry.set("datarange", filterBuilder.getFilterStringDesc());
                }
            }

        }
        this.getView().updateView("entryentity");
        // Filling datarange here is for display only, so the changed flag is reset to stop a
        // freshly loaded bill from counting as edited.
        this.getView().getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first entry of the change set is read, so the old and new values come from a
        // single change.
        ChangeData changeData = e.getChangeSet()[0];
        Object newObj = changeData.getNewValue();
        Object oldObj = changeData.getOldValue();
        if ("datasource".equals(name)) {
            int index = model.getEntryCurrentRowIndex("entryentity");
            DynamicObject newValue = (DynamicObject) newObj;
            if (newValue != null) {
                //数据来源-引用数据 获取数据来源对应的引用数据映射表
                String number = newValue.getString("number");
                QFilter sourceBill = new QFilter("sourcebill.number", QCP.equals, number);
                QFilter targetBill = new QFilter("targetobj.number", QCP.equals, "msplan_referdatamodel");
                QFilter enable = new QFilter("isenable", QCP.equals, true);
                // Looks for enabled mappings from the chosen source bill to the reference data
                // model; when several match, the first one loaded is set, and when none match the
                // mapping is cleared.
                DynamicObject[] mappings = BusinessDataServiceHelper.load("sbs_billfieldmapping", "id", new QFilter[]{sourceBill, targetBill, enable});
                if (mappings != null && mappings.length > 0) {
                    model.setValue("datamapping", mappings[0], index);
                } else {
                    model.setValue("datamapping", null, index);
                }
            } else {
                model.setValue("datamapping", null, index);
            }
            //清空数据范围
            model.setValue("datarange", null, index);
            model.setValue("datarangejson", null, index);
            model.setValue("datarangejson_tag", null, index);
        }
        if ("algorithm".equals(name)) {
            DynamicObject algorithm_old = (DynamicObject) oldObj;
            DynamicObject algorithm_new = (DynamicObject) newObj;
            if (algorithm_old != null) {
                boolean isref = algorithm_old.getBoolean("isref");
                //原算法为引用基准数据的算法，切换为非引用算法时需确认
                if (isref) {
                    // Confirmation is asked only when moving from an isref algorithm to none or to
                    // a non-isref one; the new value stays in the model until confirmCallBack
                    // handles the answer.
                    if (algorithm_new == null || !algorithm_new.getBoolean("isref")) {
                        String msg = ResManager.loadKDString("分配算法切换将清空基准数据设置，是否确认修改?", "AllocCalRulePlugin_0", "mpscmm-msplan-formplugin");
                        MessageBoxOptions options = MessageBoxOptions.YesNo;
                        ConfirmCallBackListener callBack = new ConfirmCallBackListener("changeAllocAlgorithm", this);
                        this.getView().showConfirm(msg, options, ConfirmTypes.Default, callBack);

                        // The old algorithm id is cached so that a No answer can restore it.
                        this.getView().getPageCache().put("algorithm", algorithm_old == null ? null : algorithm_old.getPkValue().toString());
                    }
                }
            }
        }

        if("datarange".equals(name)){
            String newValue = (String)newObj;
            // Clearing the visible range text also drops both JSON fields, keeping the stored
            // condition in step with its description.
            if(StringUtils.isEmpty(newValue)){
                this.getModel().setValue("datarangejson",null);
                this.getModel().setValue("datarangejson_tag",null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("datarange".equals(key)) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            // The filter page needs the source's entity number, so without a source on the current
            // row a tip is shown instead.
            DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource", index);
            if (dataSource != null) {
                String entityNumber = dataSource.getString("number");
                if (StringUtils.isNotEmpty(entityNumber)) {
                    //获取之前的条件
                    String filterJson = (String) this.getModel().getValue("datarangejson_tag", index);//json存储的FilterCondition
                    // The stored JSON and its description are passed so the filter page can start
                    // from the current condition; the callback id datarange links the reply to
                    // closedCallBack.
                    FilterParams filterParams = new FilterParams(filterJson, (String) this.getModel().getValue("datarange", index));
                    AllocPageShowHelper.showDataFilterPage(this.getView(), entityNumber, filterParams,
                            new CloseCallBack(this,"datarange"), ResManager.loadKDString("基准数据范围", "AllocCalRulePlugin_1", "mpscmm-msplan-formplugin"));

                }
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("请选择基准数据来源。","AllocCalRulePlugin_2","mpscmm-msplan-formplugin"));
            }
        }


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String name = beforeF7SelectEvent.getProperty().getName();
        if ("datasource".equals(name)) {//数据来源（基准数据的基准对象）
            //获取引用数据映射表的数据
            Set<String> entitys = new HashSet<>();
            // The source lookup offers only bills that appear as the source of some mapping to the
            // reference data model; this list is read from cache and, unlike the other mapping
            // queries, does not check isenable.
            Map<Object, DynamicObject> referAllocMapping = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", new QFilter[]{
                    new QFilter("targetobj.number", QCP.equals, "msplan_referdatamodel")
            });
            for (DynamicObject value : referAllocMapping.values()) {
                String number = value.getString("sourcebill.number");
                if (StringUtils.isNotEmpty(number)) {
                    entitys.add(number);
                }
            }
            beforeF7SelectEvent.addCustomQFilter(new QFilter("number", QCP.in, entitys));
        }

        if ("datamapping".equals(name)) {//数据来源对应的引用数据映射id
            int row = beforeF7SelectEvent.getRow();
            DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource", row);
            // The mapping lookup is limited to enabled mappings from this row's source to the
            // reference data model, and it is cancelled with a tip when the row has no source.
            if (dataSource != null) {
                String entityNumber = dataSource.getString("number");
                QFilter targetobj = new QFilter("targetobj", QCP.equals, "msplan_referdatamodel");
                QFilter sourcebill = new QFilter("sourcebill", QCP.equals, entityNumber);
                QFilter enable = new QFilter("isenable", QCP.equals, true);
                beforeF7SelectEvent.addCustomQFilter(targetobj.and(sourcebill).and(enable));
            } else {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择基准数据来源。","AllocCalRulePlugin_2","mpscmm-msplan-formplugin"));
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("datarange".equals(actionId)) {
            // The returned map carries filterJson and filterDesc; a null return leaves the row
            // untouched.
            Map<String, String> returnMap = (HashMap<String, String>) evt.getReturnData();
            if (returnMap != null) {
                String filterJson = returnMap.get("filterJson");
                String filterDesc = returnMap.get("filterDesc");

                IDataModel model = this.getModel();
                int index = model.getEntryCurrentRowIndex("entryentity");
                model.setValue("datarange", filterDesc, index);
                model.setValue("datarangejson_tag",filterJson,index);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if ("changeAllocAlgorithm".equals(callBackId)) {
            MessageBoxResult result = evt.getResult();
            IDataModel model = this.getModel();
            // Yes removes every entry row, since the message warns that base data settings are
            // cleared, and then sets the period field to true.
            if (MessageBoxResult.Yes.equals(result)) {
                //确认清空基准数据
                model.deleteEntryData("entryentity");
                //更新周期
                model.setValue("period",true);
            } else {
                //恢复原分配算法
                String algorithm = this.getView().getPageCache().get("algorithm");
                if (StringUtils.isNotEmpty(algorithm)) {
                    DynamicObject algorithmObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(algorithm), "msplan_allocalgorithm");
                    // Restoring inside beginInit/endInit sets the value without a new
                    // propertyChanged round, so the confirm dialog does not open again.
                    model.beginInit();
                    model.setValue("algorithm", algorithmObj);
                    model.endInit();
                }
            }
            // Refreshes the whole view so that either outcome is shown.
            this.getView().updateView();
        }
    }
}
