/*
 * Lets a user pick a bill field mapping rule (mrp_billfieldtransfer) and shows that rule's field
 * entries in the customcontrolap custom control. On confirm it returns the chosen rule's id to the
 * parent view. The rule comes either from the "message" custom parameter when the form is created,
 * or from the billfieldtransfer F7 field, whose list is filtered by the "demand" and "supply"
 * parameters. Both paths load the rule and pass it to changeEntryEntityToCuse, which turns each
 * entry into a row map. setDataToNose then sends the rows to the control with an init action, or
 * sends an empty row array to clear it.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanProgramBillfieldPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String EXHIBITION = "exhibition";
    private static final String FIETYPE = "fieType";
    private static final String FLEXMETRIC = "flexmetric";
    /**
     * Keyed by the type codes that getChangeType returns, with a short display text for each. It
     * is filled by putValueToTextMap only when a rule with at least one entry is shown, so it is
     * empty until then.
     */
    private Map<String, String> textMap = new HashMap<>(8);
    /**
     * labelList, exhibitionList and fieTypeList are parallel lists: index j in each describes the
     * same option. changeEntryEntityToCuse loops up to labelList.size(), so all three must keep
     * six entries in the same order, or get(j) pairs the wrong values or throws.
     */
    private List<String> labelList = Lists.newArrayList(
            ResManager.loadKDString("使用源单字段", "PlanProgramBillfieldPlugin_0", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("使用计算公式取值", "PlanProgramBillfieldPlugin_1", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("按条件进行取值", "PlanProgramBillfieldPlugin_2", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("设置常量", "PlanProgramBillfieldPlugin_3", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("其他", "PlanProgramBillfieldPlugin_4", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("弹性匹配", "BillFieldTransferEdit_40", "mpscmm-msplan-formplugin", new Object[0]));
    private List<String> exhibitionList = Lists.newArrayList(
            ResManager.loadKDString("字段", "BillFieldTransferEdit_34", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("公式", "BillFieldTransferEdit_35", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("条件", "BillFieldTransferEdit_36", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("常量", "BillFieldTransferEdit_37", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("其他", "BillFieldTransferEdit_32", "mpscmm-msplan-formplugin", new Object[0]),
            ResManager.loadKDString("弹性匹配", "BillFieldTransferEdit_40", "mpscmm-msplan-formplugin", new Object[0])
    );
    /**
     * These codes are the same strings getChangeType returns, so each option's fieType and each
     * row's type use one vocabulary.
     */
    private List<String> fieTypeList = Lists.newArrayList(
            "source", "compute", "condition", "constant", "other", "flexmetric");

    /**
     * 监听器事件注册
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册按钮监听
        addClickListeners("btnok");
        //注册事件
        BasedataEdit billfieldtransfer = (BasedataEdit) getControl("billfieldtransfer");
        // Lets beforeF7Select narrow the rule list. The cast assumes the billfieldtransfer control
        // is a BasedataEdit.
        billfieldtransfer.addBeforeF7SelectListener(this);
    }

    //获取传进 来的那单据id
    @Override
    public void afterCreateNewData(EventObject e) {
        // message must be a primary key of mrp_billfieldtransfer, because it is passed straight to
        // loadSingle.
        Object message = this.getView().getFormShowParameter().getCustomParam("message");

        if (message != null) {

            DynamicObject query = BusinessDataServiceHelper.loadSingle(message, "mrp_billfieldtransfer");

            if (query != null) {
                getModel().setValue("billfieldtransfer", query.get("id"));
                getModel().setValue("srcbill", query.get("srcbill"));
                getModel().setValue("destbill", query.get("destbill"));
            }

            // Any non-null hasEdit value, whatever its content, locks the rule field and hides the
            // confirm button, so the form only displays the rule.
            Object hasEdit = this.getView().getFormShowParameter().getCustomParam("hasEdit");
            if (hasEdit != null) {
                this.getView().setEnable(false, "billfieldtransfer");
                this.getView().setVisible(false, "btnok");
            }


            // If no rule matches the key, the fields stay unset and the control is never sent
            // data.
            if (query != null) {
                changeEntryEntityToCuse(query);
            }
        } else {
            //没有选择单据编码映射规则，新增，或者重新选择
            setDataToNose();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 选择映射规则后加载源单、目标单及字段映射数据
        if ("billfieldtransfer".equals(name)) {


            // The rule is reloaded by id with loadSingle rather than read from the referenced
            // object held by the field.
            DynamicObject billfieldtransfer = getModel().getDataEntity(true).getDynamicObject("billfieldtransfer");
            if (billfieldtransfer != null) {
                DynamicObject query = BusinessDataServiceHelper.loadSingle(
                        billfieldtransfer.get("id"), "mrp_billfieldtransfer");

                // When the rule field is cleared, or the id no longer loads, srcbill, destbill and
                // the control keep their previous values.
                if (query != null) {
                    getModel().setValue("srcbill", query.get("srcbill"));
                    getModel().setValue("destbill", query.get("destbill"));
                    changeEntryEntityToCuse(query);
                }
            }
        }
    }

    /**
     * 下拉选择事件
     *
     * @param e 事件
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        //按需求单据和供给单据过滤映射规则，缺少任一方时不显示任何数据
        if (("billfieldtransfer").equals(propertyName)) {
            // The filters below are appended to the list's existing QFilters, not used to replace
            // them.
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> list = new ArrayList<QFilter>(8);

            Object demand = getView().getFormShowParameter().getCustomParam("demand");

            if (demand != null) {
                QFilter srcFilter = new QFilter("srcbill.id", "=", demand);
                list.add(srcFilter);
            }

            Object supply = getView().getFormShowParameter().getCustomParam("supply");
            if (supply != null) {
                QFilter destFilter = new QFilter("destbill.id", "=", supply);
                list.add(destFilter);
            }
            //只选择维度字段的
            QFilter matchFilter = new QFilter("ismatchdim", "=", true);

            // If either parameter is missing, the source and target filters are dropped and the
            // always-false 1 = 2 condition is added, so the list returns no rows. The ismatchdim
            // filter added afterward does not change that empty result.
            if (demand == null || supply == null) {
                list.clear();
                list.add(new QFilter("1", "=", 2));
            }
            // Only rules flagged ismatchdim are offered.
            list.add(matchFilter);
            formShowParameter.getListFilterParameter().getQFilters().addAll(list);
        }
    }

    /**
     * 单击事件
     *
     * @param evt 属性
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // If no rule is selected, nothing happens and the form stays open.
            DynamicObject billfieldtransfer = getModel().getDataEntity(true).getDynamicObject("billfieldtransfer");

            if (billfieldtransfer != null) {
                getView().returnDataToParent(billfieldtransfer.getLong("id"));
                getView().close();
            }

        }
    }

    private void putValueToTextMap() {
        // The keys must match getChangeType results. An empty type has no entry, so an unmapped
        // converttype gets null text.
        textMap.put("source", ResManager.loadKDString("字段", "PlanProgramBillfieldPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
        textMap.put("compute", ResManager.loadKDString("公式", "PlanProgramBillfieldPlugin_6", "mpscmm-msplan-formplugin", new Object[0]));
        textMap.put("condition", ResManager.loadKDString("条件", "PlanProgramBillfieldPlugin_7", "mpscmm-msplan-formplugin", new Object[0]));
        textMap.put("constant", ResManager.loadKDString("常量", "PlanProgramBillfieldPlugin_8", "mpscmm-msplan-formplugin", new Object[0]));
        textMap.put("flexmetric", ResManager.loadKDString("弹性匹配", "BillFieldTransferEdit_40", "mpscmm-msplan-formplugin", new Object[0]));
        textMap.put("other", ResManager.loadKDString("其他", "PlanProgramBillfieldPlugin_4", "mpscmm-msplan-formplugin", new Object[0]));
    }

    /**
     * 生成 id的全局id
     *
     * @return 全局id字符串
     */
    public String getId() {
        // Each call takes a new value from the database's global id generator. Row ids are
        // therefore unique, and they change every time the control is filled.
        return String.valueOf(DB.genGlobalLongId());
    }

    /**
     * 组装数据到customcontrolap中
     *
     * @param billFieldTransfer 单据字段映射规则
     */
    private void changeEntryEntityToCuse(DynamicObject billFieldTransfer) {
        // An empty entry collection skips everything, including setDataToNose, so the control
        // keeps whatever it showed before.
        DynamicObjectCollection entryEntity = billFieldTransfer.getDynamicObjectCollection("entryentity");
        if (entryEntity.size() > 0) {
            //组装textMap
            putValueToTextMap();
            Object[] objects = new Object[entryEntity.size()];
            int i = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                Map<String, Object> message = new HashMap<String, Object>(8);
                // The row id also prefixes each option's value. For example, row id 123 gives
                // option values "123-1" to "123-6", in list order.
                String id = getId();
                message.put("id", id);
                Object[] object = new Object[labelList.size()];
                for (int j = 0; j < labelList.size(); j++) {
                    Map<String, String> fieldMap = new HashMap<String, String>(8);
                    fieldMap.put("value", id + "-" + (j + 1));
                    fieldMap.put("label", labelList.get(j));
                    fieldMap.put(FIETYPE, fieTypeList.get(j));
                    fieldMap.put(EXHIBITION, exhibitionList.get(j));
                    object[j] = fieldMap;
                }
                message.put("field", object);
                // The target text is the destination field name and entity flag joined by one
                // space.
                String target = String.format("%s %s", dynamicObject.getString("destfieldname"), dynamicObject.getString("destentityflag"));
                message.put("target", target);
                String type = getChangeType(dynamicObject.getString("converttype"));
                message.put("type", type);
                // The text is looked up through the mapped type. For example, converttype "2" maps
                // to "condition", which gives the condition label.
                message.put("text", textMap.get(message.get("type")));
                if ("source".equals(type)) {
                    String source = String.format("%s %s", dynamicObject.getString("sourcefieldname"), dynamicObject.getString("sourcefieldflag"));
                    message.put("source", source);
                } else if ("compute".equals(type)) {
                    String formula_save = dynamicObject.getString("calculateexc_tag");
                    // A compute row with an empty calculateexc_tag gets neither a source key nor a
                    // formula_save key.
                    if (formula_save != null && !formula_save.isEmpty()) {
                        //计算公式
                        CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formula_save, CRFormula.class);
                        // source shows the formula's translated expression (getExprTran), while
                        // formula_save keeps the raw JSON for the control.
                        message.put("source", formula.getExprTran());
                        message.put("formula_save", formula_save);
                    }
                } else if ("condition".equals(type)) {
                    String formula_save = dynamicObject.getString("calculateexc_tag");
                    if (formula_save != null && !formula_save.isEmpty()) {
                        CRValByConditions valByConditions = (CRValByConditions) SerializationUtils.fromJsonString(formula_save, CRValByConditions.class);
                        // An empty item list leaves source and formula_save unset, even though the
                        // JSON exists.
                        if (valByConditions.getItems().size() > 0) {
                            StringBuilder sb = new StringBuilder();
                            for (CRValByCondition val : valByConditions.getItems()) {
                                CRFormula formula = val.getFormula();
                                if (formula != null) {
                                    // Each formula's expression is followed by one backslash, and
                                    // items with no formula are skipped. For example, expressions
                                    // A and B build "A\B\" before trimming.
                                    sb.append(formula.getExprTran()).append('\\');
                                }
                            }

                            String substring = "";
                            if (sb.length() != 0) {
                                // Drops the trailing backslash, so "A\B\" becomes "A\B". If no
                                // item had a formula, source is "".
                                substring = sb.substring(0, sb.length() - 1);
                            }
                            message.put("source", substring);
                            message.put("formula_save", formula_save);
                        }
                    }
                } else if ("other".equals(type) || FLEXMETRIC.equals(type)) {
                    // For other and flexmetric rows, formula_save is put even when it is null or
                    // empty.
                    String formula_save = dynamicObject.getString("calculateexc_tag");
                    String source = String.format("%s %s", dynamicObject.getString("sourcefieldname"), dynamicObject.getString("sourcefieldflag"));
                    message.put("source", source);
                    message.put("formula_save", formula_save);
                    //其他
                    if(source.trim().isEmpty()){
                        //计算公式
                        if (formula_save != null && !formula_save.isEmpty()) {
                            CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formula_save, CRFormula.class);
                            message.put("source", formula.getExprTran());
                        }
                    }else {
                        if(formula_save != null && !formula_save.isEmpty()){
                            CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formula_save, CRFormula.class);
                            message.put("formula", formula.getExprTran());
                        }
                    }
                } else if ("constant".equals(type)) {
                    //常量
                    String formula_save = dynamicObject.getString("calculateexc_tag");
                    if (formula_save != null && !formula_save.isEmpty()) {
                        //计算公式
                        CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(formula_save, CRFormula.class);
                        message.put("source", formula.getExprTran());
                        message.put("formula_save", formula_save);
                    }

                }

                // i is the row's position. objects has exactly entryEntity.size() slots, one per
                // entry.
                objects[i] = message;
                i++;
            }
            //将entryentity数据设置到控件中
            setDataToNose(objects);


        }

    }

    /**
     * 转换类型
     *
     * @param type converttype值
     * @return customcontrolap 映射的 type类型
     */
    private String getChangeType(String type) {
        // Maps the stored converttype codes "0" to "5" to type strings. Any other value, including
        // null, returns "".
        if ("3".equals(type)) {
            //常量
            return "constant";
        } else if ("4".equals(type)) {
            //其他
            return "other";
        } else if ("2".equals(type)) {
            //按条件按取
            return "condition";
        } else if ("1".equals(type)) {
            //使用计算公式取值
            return "compute";
        } else if ("0".equals(type)) {
            //使用源单字段
            return "source";
        } else if ("5".equals(type)) {
            //弹性匹配
            return FLEXMETRIC;
        }
        // An empty type matches no branch in changeEntryEntityToCuse, so that row carries only id,
        // field, target and a null text.
        return "";
    }

    /**
     * 设置customcontrolap控件数据，无数据时清空
     */
    private void setDataToNose(Object...noseData) {
        //设置customcontrolap控件数据
        CustomControl control = getView().getControl("customcontrolap");
        // If the form has no customcontrolap control, nothing is sent.
        if (control == null) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("action", "init");
        // When the method is called with no arguments, noseData is an empty array, so the control
        // is initialised with no rows.
        map.put("rowData",noseData);
        map.put("isEnglish", false);
        // isEnglish becomes true only for the exact tag en-US; any other language tag leaves it
        // false.
        if ("en-US".equals(Lang.get().getLangTag())) {
            map.put("isEnglish", true);
        }
        map.put("isSubmit", true);
        control.setData(map);
    }
}
