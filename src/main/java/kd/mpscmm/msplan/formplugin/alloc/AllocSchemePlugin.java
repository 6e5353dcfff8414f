/*
 * Form plugin for an allocation scheme bill. Each row of the "calsettingentity" entry picks a
 * source entity, a field mapping to "msplan_allocmodel", a category, match-condition fields,
 * result fields and a data-range filter. registerListener sends text-field clicks to click, which
 * opens a tree or filter page with a CloseCallBack whose action id is the field key;
 * closedCallBack then writes the current row. Each setting is held as a display text
 * (matchcondition, quotacalresult, quotarange) plus a JSON value (matchconditionjson,
 * quotacalresultjson, quotarangejson_tag). afterBindData rebuilds the display texts from the JSON,
 * and propertyChanged keeps the pairs and the source-dependent fields in step.
 */
package kd.mpscmm.msplan.formplugin.alloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocFieldMapHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocPageShowHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.FilterParams;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.TreeNodeParams;

public class AllocSchemePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ClickListener {

    /**
     * 事件之间的监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Clicks on the three display text fields go to click; opening the F7 of the three
        // basedata fields goes to beforeF7Select.
        super.registerListener(e);
        TextEdit matchcondition = this.getControl("matchcondition");
        matchcondition.addClickListener(this);
        TextEdit allocCalResult = this.getControl("quotacalresult");
        allocCalResult.addClickListener(this);
        TextEdit allocrange = this.getControl("quotarange");
        allocrange.addClickListener(this);
        BasedataEdit allocsource =this.getControl("quotasource");
        allocsource.addBeforeF7SelectListener(this);
        BasedataEdit allocmapping =this.getControl("quotamapping");
        allocmapping.addBeforeF7SelectListener(this);
        BasedataEdit alloccategory =this.getControl("quotacategory");
        alloccategory.addBeforeF7SelectListener(this);
    }

    /**
     * 绑定数据结束时触发
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // Only the JSON values of each row are read here, and the display texts are rebuilt from
        // them, so the texts always follow the stored JSON when the bill is shown.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("calsettingentity");
        for (DynamicObject entry : entryentity) {
            DynamicObject datasource = entry.getDynamicObject("quotasource");
            if(datasource!=null){
                String allocrangejson = entry.getString("quotarangejson_tag");
                if(StringUtils.isNotEmpty(allocrangejson)){
                    // The stored filter JSON is read back into a FilterCondition and built against
                    // the source entity's metadata to get a readable description. The source's
                    // primary key is used as the entity number.
                    FilterCondition condition = SerializationUtils.fromJsonString(allocrangejson, FilterCondition.class);
                    MainEntityType mainType = MetadataServiceHelper.getDataEntityType((String) datasource.getPkValue());
                    FilterBuilder filterBuilder = new FilterBuilder(mainType, condition);
                    filterBuilder.buildFilter();
                    entry.set("quotarange", filterBuilder.getFilterStringDesc());
                }
            }
            // Field keys in the condition and result JSON belong to "msplan_allocmodel", not to
            // the source entity, so captions are resolved against that model's metadata.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("msplan_allocmodel");
            String condDimensionJson = entry.getString("matchconditionjson");
            if (StringUtils.isNotEmpty(condDimensionJson)) {
                StringJoiner condJoiner = new StringJoiner("+");
                JSONArray condFields = JSON.parseArray(condDimensionJson);
                for (Object obj : condFields) {
                    String fieldFullName = AllocEntityParseHelper.buildPropFullCaption(entityType, (String) obj);
                    if (StringUtils.isNotEmpty(fieldFullName)) {
                        String[] split = fieldFullName.split("\\.");
                        // Only the text after the last dot of a full caption is kept, so a caption
                        // "A.B" gives "B". Two fields with captions "A.B" and "C.D" show as "B+D".
                        // A field whose caption comes back empty is skipped.
                        condJoiner.add(split[split.length-1]);
                    }
                }
                entry.set("matchcondition",condJoiner.toString());
            }
            String alloccalresultJson = entry.getString("quotacalresultjson");
            if (StringUtils.isNotEmpty(alloccalresultJson)) {
                StringJoiner resultJoiner = new StringJoiner("+");
                JSONArray resultFields = JSON.parseArray(alloccalresultJson);
                for (Object obj : resultFields) {
                    String fieldFullName = AllocEntityParseHelper.buildPropFullCaption(entityType, (String) obj);
                    if (StringUtils.isNotEmpty(fieldFullName)) {
                        String[] split = fieldFullName.split("\\.");
                        resultJoiner.add(split[split.length-1]);
                    }
                }
                entry.set("quotacalresult",resultJoiner.toString());
            }
        }
        // The entry was changed directly on its row objects, so the grid is refreshed to show the
        // rebuilt texts.
        this.getView().updateView("calsettingentity");
        // The texts set above count as model changes, so the changed flag is reset and a bill that
        // is only opened does not look edited.
        this.getView().getModel().setDataChanged(false);
    }


    /**
     * 点击输入框触发
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 当前操作数据所在行
        int index = this.getModel().getEntryCurrentRowIndex("calsettingentity");
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("quotasource", index);
        DynamicObject allocMapping = (DynamicObject) this.getModel().getValue("quotamapping", index);
        // Both checks run before the key is tested, so a click on any of the three fields does
        // nothing but show a tip until the row has a source and a mapping.
        if(dataSource==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择分配来源。", "AllocSchemePlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        if(allocMapping==null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择分配来源映射。", "AllocSchemePlugin_6", "mpscmm-msplan-formplugin", new Object[0]));
            return;
        }
        // 匹配条件
        if ("matchcondition".equals(key)) {
            TreeNodeParams treeNodeParams = new TreeNodeParams();
            Set<String> includeProperties = new HashSet<>();
            // Only model fields that are the target of a mapped source column are offered in the
            // tree. A mapping row with an empty source or target column adds nothing.
            DynamicObjectCollection colsMap = allocMapping.getDynamicObjectCollection("colsmap");
            for (DynamicObject entry : colsMap) {
                String sourceBillCol = entry.getString("sourcebillcol");
                if (StringUtils.isNotEmpty(sourceBillCol)) {
                    String targetObjCol = entry.getString("targetobjcol");
                    if (StringUtils.isNotEmpty(targetObjCol)) {
                        includeProperties.add(targetObjCol);
                    }
                }
            }
            treeNodeParams.setIncludeNodes(includeProperties);
            String allocCalResultJson = (String) this.getModel().getValue("quotacalresultjson", index);
            // quotarate and priority are never offered, and fields already chosen as results are
            // excluded too, so a field cannot be both a match condition and a result.
            Set<String> excludeProperties = new HashSet<>();
            excludeProperties.add("quotarate");
            excludeProperties.add("priority");
            if (StringUtils.isNotEmpty(allocCalResultJson)) {
                JSONArray fields = JSON.parseArray(allocCalResultJson);
                for (Object obj : fields) {
                    excludeProperties.add((String) obj);
                }
            }
            treeNodeParams.setExcludeNodes(excludeProperties);
            // Fields already chosen are passed as selected nodes so the tree opens with them
            // checked. With no stored JSON, nothing is preselected.
            String conditionJson = (String) this.getModel().getValue("matchconditionjson", index);
            if (StringUtils.isNotEmpty(conditionJson)) {
                Set<String> selectedProperties = new HashSet<>();
                JSONArray fields = JSON.parseArray(conditionJson);
                for (Object obj : fields) {
                    selectedProperties.add((String) obj);
                }
                treeNodeParams.setSelectedNodes(selectedProperties);
            }
            treeNodeParams.setMulti(true);
            // The "matchcondition" action id on the callback is what closedCallBack matches to
            // write the chosen fields back as conditions.
            AllocPageShowHelper.showAttributeTreePage(this.getView(), "msplan_allocmodel", treeNodeParams, new CloseCallBack(this, "matchcondition"), ResManager.loadKDString("分配匹配条件", "AllocSchemePlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
        }
        // 输出结果
        if ("quotacalresult".equals(key)) {
            String conditionJson = (String) this.getModel().getValue("matchconditionjson", index);
            TreeNodeParams treeNodeParams = new TreeNodeParams();
            Set<String> includeProperties = new HashSet<>();
            DynamicObjectCollection colsMap = allocMapping.getDynamicObjectCollection("colsmap");
            for (DynamicObject entry : colsMap) {
                String sourceBillCol = entry.getString("sourcebillcol");
                if (StringUtils.isNotEmpty(sourceBillCol)) {
                    String targetObjCol = entry.getString("targetobjcol");
                    if (StringUtils.isNotEmpty(targetObjCol)) {
                        includeProperties.add(targetObjCol);
                    }
                }
            }
            treeNodeParams.setIncludeNodes(includeProperties);
            // This mirrors the match-condition branch: the current condition fields are excluded
            // here, so the two selections stay disjoint whichever page is opened first.
            Set<String> excludeProperties = new HashSet<>();
            excludeProperties.add("quotarate");
            excludeProperties.add("priority");
            if (StringUtils.isNotEmpty(conditionJson)) {
                JSONArray fields = JSON.parseArray(conditionJson);
                for (Object obj : fields) {
                    excludeProperties.add((String) obj);
                }
            }
            treeNodeParams.setExcludeNodes(excludeProperties);
            String calResultJson = (String) this.getModel().getValue("quotacalresultjson", index);
            if (StringUtils.isNotEmpty(calResultJson)) {
                Set<String> selectedProperties = new HashSet<>();
                JSONArray fields = JSON.parseArray(calResultJson);
                for (Object obj : fields) {
                    selectedProperties.add((String) obj);
                }
                treeNodeParams.setSelectedNodes(selectedProperties);
            }
            treeNodeParams.setMulti(true);
            AllocPageShowHelper.showAttributeTreePage(this.getView(), "msplan_allocmodel", treeNodeParams, new CloseCallBack(this, "quotacalresult"), ResManager.loadKDString("输出结果", "AllocSchemePlugin_3", "mpscmm-msplan-formplugin", new Object[0]));
        }
        // 分配范围
        if ("quotarange".equals(key)) {
            DynamicObject sourceBill = allocMapping.getDynamicObject("sourcebill");
            // The filter page needs the mapping's source bill entity. If the mapping has no source
            // bill, the click does nothing and shows no tip.
            if (sourceBill != null) {
                String entityNumber = sourceBill.getString("number");
                String allocRangeJson = (String) this.getModel().getValue("quotarangejson_tag", index);
                // The stored filter JSON and its description are passed in so the filter page can
                // show the existing range for editing.
                FilterParams filterParams = new FilterParams(allocRangeJson, (String) this.getModel().getValue("quotarange", index));
                AllocPageShowHelper.showDataFilterPage(this.getView(),entityNumber,filterParams,new CloseCallBack(this, "quotarange"), ResManager.loadKDString("基准数据范围", "AllocSchemePlugin_4", "mpscmm-msplan-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 字段数据变化监听
     * 联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // A new source entity makes the row's range, condition and result invalid, so all six text
        // and JSON fields are cleared before the mapping is looked up again.
        if ("quotasource".equals(name)) {
            int index = model.getEntryCurrentRowIndex("calsettingentity");
            model.setValue("quotarange", (String) null, index);
            model.setValue("quotarangejson_tag", (String) null, index);
            model.setValue("matchcondition", (String) null, index);
            model.setValue("matchconditionjson", (String) null, index);
            model.setValue("quotacalresult", (String) null, index);
            model.setValue("quotacalresultjson", (String) null, index);
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue != null) {
                String number = newValue.getString("number");
                QFilter sourceBill = new QFilter("sourcebill.number", "=", number);
                QFilter targetBill = new QFilter("targetobj.number", "=", "msplan_allocmodel");
                QFilter enable = new QFilter("isenable", "=", Boolean.TRUE);
                // Mappings are looked up by source bill number, target "msplan_allocmodel" and
                // enabled state. If several match, the first loaded one becomes the row's mapping;
                // if none match, or the source was cleared, the mapping is set to null.
                DynamicObject[] mappings = BusinessDataServiceHelper.load("sbs_billfieldmapping", "id", new QFilter[]{sourceBill, targetBill, enable});
                if (mappings != null && mappings.length > 0) {
                    model.setValue("quotamapping", mappings[0], index);
                } else {
                    model.setValue("quotamapping", (Object) null, index);
                }
            } else {
                model.setValue("quotamapping", (Object) null, index);
            }
            // The category is cleared when the source is removed or replaced by a different
            // object, because the category F7 is filtered by the source entity.
            if (newValue == null || newValue != null && !newValue.equals(oldValue)) {
                model.setValue("quotacategory", null, index);
            }
        }

        // Clearing a display text by hand also clears its JSON. Otherwise afterBindData would
        // rebuild the old text from the JSON the next time the bill is shown.
        if ("matchcondition".equals(name)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if(StringUtils.isEmpty(newValue)){
                this.getModel().setValue("matchconditionjson", null);
            }
        }
        if ("quotacalresult".equals(name)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if(StringUtils.isEmpty(newValue)){
                this.getModel().setValue("quotacalresultjson", null);
            }
        }
        if ("quotarange".equals(name)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if(StringUtils.isEmpty(newValue)){
                this.getModel().setValue("quotarangejson", null);
                this.getModel().setValue("quotarangejson_tag", null);
            }


        }

    }

    /**
     * 弹出窗口关闭回调 参数设置
     *
     * @param evt 事件信息
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // 回传的标识
        String actionId = evt.getActionId();
        // 回传的数据
        Object returnData = evt.getReturnData();
        // 匹配条件
        if ("matchcondition".equals(actionId)) {
            // The tree page returns a JSON array of objects with "id" and "text". For
            // [{"id":"k1","text":"T1"},{"id":"k2","text":"T2"}] the row gets "T1+T2" as display
            // and ["k1","k2"] as JSON. An empty or null result, such as a closed page, leaves the
            // row unchanged.
            String data = (String) returnData;
            if (StringUtils.isNotEmpty(data)) {
                JSONArray fields = JSON.parseArray(data);
                if (fields != null) {
                    StringJoiner nameJoiner = new StringJoiner("+");
                    // idlist
                    List<String> keyList = new ArrayList<>();
                    for (Object obj : fields) {
                        JSONObject field = (JSONObject) obj;
                        String id = (String) field.get("id");
                        String text = (String) field.get("text");
                        nameJoiner.add(text);
                        keyList.add(id);
                    }
                    // 固定的页面更新,赋值
                    IDataModel model = this.getModel();
                    // The index is read again at close time and not carried from click, so the
                    // value goes to whichever row is current when the page closes.
                    int index = model.getEntryCurrentRowIndex("calsettingentity");
                    model.setValue("matchcondition", nameJoiner.toString(), index);
                    model.setValue("matchconditionjson", JSON.toJSONString(keyList), index);
                }
            }
        }
        // 输出结果
        if ("quotacalresult".equals(actionId)) {
            String data = (String) returnData;
            if (StringUtils.isNotEmpty(data)) {
                // This follows the same parsing as the condition branch, but writes the result
                // text and JSON pair.
                JSONArray fields = JSON.parseArray(data);
                if (fields != null) {
                    StringJoiner joiner = new StringJoiner("+");
                    // idlist
                    List<String> keyList = new ArrayList<>();
                    for (Object obj : fields) {
                        JSONObject field = (JSONObject) obj;
                        String id = (String) field.get("id");
                        String text = (String) field.get("text");
                        joiner.add(text);
                        keyList.add(id);
                    }
                    // 固定的页面更新,赋值
                    IDataModel model = this.getModel();
                    int index = model.getEntryCurrentRowIndex("calsettingentity");
                    model.setValue("quotacalresult", joiner.toString(), index);
                    model.setValue("quotacalresultjson", JSON.toJSONString(keyList), index);
                }
            }
        }
        // 打开新页面传递的参数map<filterJson,filterDesc>
        if ("quotarange".equals(actionId)) {
            // The filter page returns a map with "filterJson" and "filterDesc". The description
            // becomes the display text and the JSON goes to quotarangejson_tag, which
            // afterBindData reads. A null map leaves the row unchanged.
            Map<String, String> returnMap = (HashMap<String, String>) returnData;
            if (returnMap != null) {
                String filterJson = returnMap.get("filterJson");
                String filterDesc = returnMap.get("filterDesc");
                // 固定的页面更新
                IDataModel model = this.getModel();
                int index = model.getEntryCurrentRowIndex("calsettingentity");
                model.setValue("quotarange", filterDesc, index);
                model.setValue("quotarangejson_tag", filterJson, index);
            }
        }
    }

    /**
     * 设置F7可见性和是否可以被选中
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // 分配来源：只显示能映射到分配模型的实体
        if ("quotasource".equals(name)) {
            Set<String> entitys = new HashSet<>();
            // The picker is limited to the numbers of entities that the helper reports as sources
            // of a mapping to "msplan_allocmodel".
            entitys = AllocFieldMapHelper.getSrcEntityByTargetEntity("msplan_allocmodel", entitys);
            beforeF7SelectEvent.addCustomQFilter(new QFilter("number", "in", entitys));
        }
        // 过滤启用的分配维度
        if ("quotacategory".equals(name)) {
            // The event's own row is used, so the filter matches the row whose F7 was opened, not
            // the current row.
            int row = beforeF7SelectEvent.getRow();
            DynamicObject allocSource = (DynamicObject) this.getModel().getValue("quotasource", row);
            if (allocSource != null) {
                String entityNumber = allocSource.getString("number");
                QFilter srcentity = new QFilter("quotasrcentity", "=", entityNumber);
                // Only categories of the row's source entity whose enable value is "1" are listed.
                QFilter enable = new QFilter("enable", "=", "1");
                beforeF7SelectEvent.addCustomQFilter(srcentity.and(enable));
            } else {
                // Without a source there is nothing to filter by, so the F7 is cancelled and the
                // same tip as in click is shown.
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择分配来源。", "AllocSchemePlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
            }
        }

    }
}
