/*
 * Backs the add/edit form for an allocation category, where the user picks an allocation source
 * entity and then condition and result dimensions from that entity's attribute tree. Each
 * dimension is kept twice: a "+"-joined caption text field (condimension, resultdimension) and a
 * JSON array of property paths (condimensionjson, resultdimensionjson). Clicking either caption
 * field opens the tree page; closedCallBack writes both the caption and the JSON back, and
 * afterBindData rebuilds the captions from the stored paths when the form opens. Condition
 * dimensions must be chosen before result dimensions, and clearing the source or the conditions
 * clears the dependent fields in propertyChanged.
 */
package kd.mpscmm.msplan.formplugin.alloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocFieldMapHelper;
import kd.mpscmm.msplan.mservice.service.alloc.helper.AllocPageShowHelper;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.TreeNodeParams;

/**
 * 数据分摊类别新增、编辑页面的插件
 */
public class AllocCategoryPlugin extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

    /**
     * Data dimension field, set to "material" on new data and again whenever the allocation source
     * changes.
     */
    private static final String KEY_DATA_DIMENSION = "datadimension";
    private static final String DIM_MATERIAL = "material";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置默认值
        this.getModel().setValue(KEY_DATA_DIMENSION, DIM_MATERIAL);
    }

    @Override
    public void registerListener(EventObject e) {
        // Click listeners route to click() with the TextEdit as the event source; the F7 listener
        // routes to beforeF7Select.
        super.registerListener(e);
        // 注册给 条件维度 添加点击事件
        TextEdit conDimension = this.getControl("condimension");
        conDimension.addClickListener(this);
        // 注册给 结果维度 添加点击事件
        TextEdit resultDimension = this.getControl("resultdimension");
        resultDimension.addClickListener(this);

        // 注册分摊来源的F7选择监听
        BasedataEdit quotasrcentity = this.getControl("quotasrcentity");
        quotasrcentity.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 取到分摊来源单据
        DynamicObject quotasrcentity = (DynamicObject) this.getModel().getValue("quotasrcentity");
        // Stored paths can only be turned into captions with the source entity's metadata, so
        // nothing is rebuilt while no source is set.
        if (quotasrcentity != null) {
            // 取到所有的条件维度字段
            MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType((String) quotasrcentity.getPkValue());
            String condDimensionJson = (String) this.getModel().getValue("condimensionjson");
            StringJoiner condJoiner = new StringJoiner("+");
            if (StringUtils.isNotEmpty(condDimensionJson)) {
                JSONArray condFields = JSON.parseArray(condDimensionJson);
                for (Object obj : condFields) {
                    String fieldFullName = AllocEntityParseHelper.buildPropFullCaption(sourceEntityType, (String) obj);
                    if (StringUtils.isNotEmpty(fieldFullName)) {
                        String[] split = fieldFullName.split("\\.");
                        // Only the last caption segment is shown, e.g. "Entry.Material.Name" from
                        // AllocEntityParseHelper becomes "Name".
                        condJoiner.add(split[split.length - 1]);
                    }
                }
            }
            // The condition caption is always rewritten, as an empty string when no paths are
            // stored, while the result caption below is only rewritten when its JSON is non-empty.
            this.getModel().setValue("condimension", condJoiner.toString());

            /*
             * 取到所有的结果维度字段
             */
            String rsltDimensionJson = (String) this.getModel().getValue("resultdimensionjson");
            if (StringUtils.isNotEmpty(rsltDimensionJson)) {
                StringJoiner rsltJoiner = new StringJoiner("+");
                JSONArray rsltFields = JSON.parseArray(rsltDimensionJson);
                for (Object obj : rsltFields) {
                    String fieldFullName = AllocEntityParseHelper.buildPropFullCaption(sourceEntityType, (String) obj);
                    if (StringUtils.isNotEmpty(fieldFullName)) {
                        String[] split = fieldFullName.split("\\.");
                        rsltJoiner.add(split[split.length - 1]);
                    }
                }
                this.getModel().setValue("resultdimension", rsltJoiner.toString());
            }
            // Rewriting the captions would otherwise leave the model flagged as changed, and
            // beforeItemClick would then ask for confirmation on close although the user edited
            // nothing.
            this.getView().getModel().setDataChanged(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Both branches share these tree options: multi-select, with short node text rather than
        // the full path.
        TreeNodeParams treeNodeParams = new TreeNodeParams();
        treeNodeParams.setMulti(true);
        treeNodeParams.setDisplayFullText(false);
        // 判断如果是结果维度点击的结果维度的 树结构界面
        if ("resultdimension".equals(key)) {
            TextEdit textEdit = this.getView().getControl("condimension");
            String caption = textEdit.getProperty().getDisplayName().getLocaleValue();
            String dataDimensionJson = (String) this.getModel().getValue("condimensionjson");
            // Result dimensions depend on the chosen conditions, so the tree is refused until
            // condimensionjson holds something.
            if (StringUtils.isEmpty(dataDimensionJson)) {
                String msg = ResManager.loadKDString("请先选择“%s”。", "AllocCategoryPlugin_0", "mpscmm-msplan-formplugin");
                this.getView().showTipNotification(String.format(msg, caption));
            } else {
                // 获取分摊来源的名称
                BasedataEdit baseEdit = this.getView().getControl("quotasrcentity");
                String allocSrc = baseEdit.getProperty().getDisplayName().getLocaleValue();
                DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("quotasrcentity");
                if (AllocFieldMapHelper.isNull(srcEntity)) {
                    String msg = ResManager.loadKDString("请先选择“%s”。", "AllocCategoryPlugin_0", "mpscmm-msplan-formplugin");
                    this.getView().showTipNotification(String.format(msg, allocSrc));
                } else {
                    TextEdit textEdit1 = (TextEdit) source;
                    String resultCaption = textEdit1.getProperty().getDisplayName().getLocaleValue();
                    // 将已选择的条件维度节点排除
                    Set<String> excludeProperties = new HashSet<>();
                    // Condition paths are excluded so that one field cannot be both a condition
                    // and a result dimension.
                    JSONArray fields = JSON.parseArray(dataDimensionJson);
                    for (Object obj : fields) {
                        excludeProperties.add((String) obj);
                    }
                    treeNodeParams.setExcludeNodes(excludeProperties);

                    // 将已选择结果维度选中
                    String resultDimensionJson = (String) this.getModel().getValue("resultdimensionjson");
                    if (StringUtils.isNotEmpty(resultDimensionJson)) {
                        Set<String> selectedProperties = new HashSet<>();
                        JSONArray resultFields = JSON.parseArray(resultDimensionJson);
                        for (Object obj : resultFields) {
                            selectedProperties.add((String) obj);
                        }
                        treeNodeParams.setSelectedNodes(selectedProperties);
                    }
                    // The action id equals the clicked field key, which is how closedCallBack
                    // tells the two selections apart.
                    AllocPageShowHelper.showAttributeTreePage(this.getView(), srcEntity.getString("number"),
                            treeNodeParams, new CloseCallBack(this, "resultdimension"), resultCaption);
                }
            }
        }
        // 判断如果是条件维度点击的条件维度的 属性树结构界面
        if ("condimension".equals(key)) {
            // 获取分摊来源的名称
            BasedataEdit baseEdit = this.getView().getControl("quotasrcentity");
            String allocSrc = baseEdit.getProperty().getDisplayName().getLocaleValue();
            DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("quotasrcentity");
            // Mirrors the result branch: here the already chosen conditions are preselected and
            // the result paths are excluded.
            if (AllocFieldMapHelper.isNull(srcEntity)) {
                String msg = ResManager.loadKDString("请先选择“%s”。", "AllocCategoryPlugin_0", "mpscmm-msplan-formplugin");
                this.getView().showTipNotification(String.format(msg, allocSrc));
            } else {
                TextEdit textEdit = (TextEdit) source;
                String caption = textEdit.getProperty().getDisplayName().getLocaleValue();
                // 将已选择条件的条件维度选中
                String dataDimensionJson = (String) this.getModel().getValue("condimensionjson");
                if (StringUtils.isNotEmpty(dataDimensionJson)) {
                    Set<String> selectedProperties = new HashSet<>();
                    JSONArray fields = JSON.parseArray(dataDimensionJson);
                    for (Object obj : fields) {
                        selectedProperties.add((String) obj);
                    }
                    treeNodeParams.setSelectedNodes(selectedProperties);
                }
                // 将已选择结果维度节点排除
                String resultDimensionJson = (String) this.getModel().getValue("resultdimensionjson");
                if (StringUtils.isNotEmpty(resultDimensionJson)) {
                    Set<String> excludeProperties = new HashSet<>();
                    JSONArray resultFields = JSON.parseArray(resultDimensionJson);
                    for (Object obj : resultFields) {
                        excludeProperties.add((String) obj);
                    }
                    treeNodeParams.setExcludeNodes(excludeProperties);
                }

                AllocPageShowHelper.showAttributeTreePage(this.getView(), srcEntity.getString("number"),
                        treeNodeParams, new CloseCallBack(this, "condimension"), caption);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set row is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // 如果条件维度移除了条件字段，那么结果维度的字段也移除掉
        if ("condimension".equals(name) && StringUtils.isEmpty((String) newValue)) {
            this.getModel().setValue("condimensionjson", null);
            this.getModel().setValue("resultdimension", null);
            this.getModel().setValue("resultdimensionjson", null);
        }

        // 如果结果维度移除掉字段，那么结果维度的字段值也需要移除掉
        if ("resultdimension".equals(name) && StringUtils.isEmpty((String) newValue)) {
            this.getModel().setValue("resultdimensionjson", null);
        }

        // 切换分摊来源就清空两个维度字段，并恢复数据维度默认值
        if ("quotasrcentity".equals(name) && (newValue == null || (newValue != null && !newValue.equals(oldValue)))) {
            this.getModel().setValue("condimension", null);
            this.getModel().setValue("condimensionjson", null);
            this.getModel().setValue("resultdimension", null);
            this.getModel().setValue("resultdimensionjson", null);
            this.getModel().setValue(KEY_DATA_DIMENSION, DIM_MATERIAL);
        }
    }

    /**
     * 对条件维度 以及结果维度 选择完回显
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        // 判断是条件维度则回显
        if ("condimension".equals(actionId)) {
            // The tree page returns a JSON array of objects with "id" (property path) and "text"
            // (caption); with null return data parseArray yields null and nothing changes.
            String returnData = (String) evt.getReturnData();
            JSONArray fields = JSON.parseArray(returnData);
            IDataModel model = this.getModel();
            if (fields != null) {
                if (fields.size() > 0) {
                    // Example: [{"id":"entryentity.qty","text":"Qty"},{"id":"org","text":"Org"}]
                    // gives caption "Qty+Org" and JSON ["entryentity.qty","org"].
                    StringJoiner joiner = new StringJoiner("+");
                    List<String> keyList = new ArrayList<>();
                    for (Object obj : fields) {
                        JSONObject field = (JSONObject) obj;
                        String id = (String) field.get("id");
                        String text = (String) field.get("text");
                        joiner.add(text);
                        keyList.add(id);
                    }
                    model.setValue("condimension", joiner.toString());
                    model.setValue("condimensionjson", JSON.toJSONString(keyList));
                } else {
                    model.setValue("condimension", null);
                    model.setValue("condimensionjson", null);
                    // 如果条件维度清空掉了就结果维度也清空掉
                    model.setValue("resultdimension", null);
                    model.setValue("resultdimensionjson", null);
                }
            }
        }

        // 判断是结果维度则回显
        if ("resultdimension".equals(actionId)) {
            String returnData = (String) evt.getReturnData();
            JSONArray fields = JSON.parseArray(returnData);
            IDataModel model = this.getModel();
            if (fields != null) {
                // Same shape and handling as the condition branch, but an empty selection clears
                // only the result fields.
                if (fields.size() > 0) {
                    StringJoiner joiner = new StringJoiner("+");
                    List<String> keyList = new ArrayList<>();
                    for (Object obj : fields) {
                        JSONObject field = (JSONObject) obj;
                        String id = (String) field.get("id");
                        String text = (String) field.get("text");
                        joiner.add(text);
                        keyList.add(id);
                    }
                    model.setValue("resultdimension", joiner.toString());
                    model.setValue("resultdimensionjson", JSON.toJSONString(keyList));
                } else {
                    model.setValue("resultdimension", null);
                    model.setValue("resultdimensionjson", null);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 获取当前控件的属性
        String fieldKey = e.getProperty().getName();
        if ("quotasrcentity".equals(fieldKey)) {
            Set<String> entitys = new HashSet<>();
            // 来源实体：以分摊系数模型为目标实体的来源实体
            entitys = AllocFieldMapHelper.getSrcEntityByTargetEntity("msplan_allocmodel", entitys);
            // The F7 list is limited to entities whose number is in that set.
            QFilter filter = new QFilter("number", "in", entitys);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (key.equals("bar_close")) {
            boolean dataChanged = this.getView().getModel().getDataChanged();
            // Closing with unsaved changes is cancelled here and only continued from
            // confirmCallBack after the user answers Yes.
            if (dataChanged) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
                this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "AllocCategoryPlugin_1", "mpscmm-msplan-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("bar_close".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The changed flag is cleared before closing, so the form is no longer marked as
                // modified when it closes.
                this.getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }
}
