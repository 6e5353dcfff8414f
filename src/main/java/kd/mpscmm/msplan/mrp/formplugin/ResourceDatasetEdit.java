/*
 * Backs the dialog where a resource data configuration row is edited for a parent form. The dialog
 * fills its number, name, source bill, field transfer and saved filter from the opener's custom
 * parameters. It sets the filter grid's columns from the source bill's entity. It pushes the
 * transfer rule's entry rows to a custom control. propertyChanged keeps the field transfer and
 * source bill consistent, and beforeF7Select narrows the transfer picker by the parent's business
 * entity and the current source bill. Clicking OK returns the edited values plus an add/edit
 * marker to the parent and closes the dialog.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;

/**
 * Registers itself as the before-F7 listener of the field transfer control, so beforeF7Select runs
 * whenever that picker opens.
 */
public class ResourceDatasetEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
   /**
    * 编码
    */
   private static final String NUMBER = "number";
   /**
    * 名称
    */
   private static final String NAME = "name";
   /**
    * 字段转换
    */
   private static final String BILLFIELDTRANSFER = "billfieldtransfer";
   /**
    * 业务实体
    */
   private static final String BUSINESSENTITY = "businessentity";
   /**
    * 源单
    */
   private static final String SRCBILL = "srcbill";
   /**
    * 转换规则分录
    */
   private static final String ENTRYENTITY = "entryentity";
   /**
    * 过滤条件
    */
   private static final String FILTERGRIDAP = "filtergridap";
   /**
    * 资源数据配置实体标识
    */
   private static final String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";
   /**
    * 确定
    */
   private static final String BTNOK = "btnok";
   /**
    * Holds the five cell options offered per conversion row; initCustomEntryentity turns label j
    * into an option whose value is the row id plus "-" plus (j+1).
    */
   private List<String> labelList =
      Lists.newArrayList(
         ResManager.loadKDString("使用源单字段", "BillFieldTransferEdit_28", "mpscmm-msplan-formplugin", new Object[0]),
         ResManager.loadKDString("使用计算公式取值", "BillFieldTransferEdit_29", "mpscmm-msplan-formplugin", new Object[0]),
         ResManager.loadKDString("按条件进行取值", "BillFieldTransferEdit_30", "mpscmm-msplan-formplugin", new Object[0]),
         ResManager.loadKDString("设置常量", "BillFieldTransferEdit_31", "mpscmm-msplan-formplugin", new Object[0]),
         ResManager.loadKDString("其他", "BillFieldTransferEdit_32", "mpscmm-msplan-formplugin", new Object[0]));
   /**
    * Maps a conversion type key (source, compute, condition, constant, other, flexmetric) to its
    * display text; it is refilled by putValueToTextMap on every initCustomEntryentity call before
    * any row looks it up.
    */
   private Map<String, String> textMap = new HashMap(8);
   /**
    * The constants from here on are keys of the per-row maps sent to the custom control, or values
    * of their "type" entry.
    */
   private static final String SOURCE = "source";
   private static final String COMPUTE = "compute";
   private static final String CONSTANT = "constant";
   private static final String CONDITION = "condition";
   private static final String OTHER = "other";
   private static final String FLEXMETRIC = "flexmetric";
   private static final String FIELD = "field";
   private static final String TARGET = "target";
   private static final String TYPE = "type";
   private static final String TEXT = "text";
   private static final String VALUE = "value";
   private static final String LABEL = "label";
   private static final String ID = "id";
   private static final String FORMULA_SAVE = "formula_save";
   private static final String FORMULA = "formula";
   
   public void afterBindData(EventObject e)
   {
     super.afterBindData(e); 
     // 获取传入参数
     FormShowParameter parameter = getView().getFormShowParameter();
     Map<String, Object> parameterParams = parameter.getCustomParams(); 
     Object code = parameterParams.get("code"); 
     Object name = parameterParams.get(NAME); 
     // 源单
     Object source = parameterParams.get(SOURCE); 
     Object billfieldtransferId = parameterParams.get(BILLFIELDTRANSFER); 
     // A code passed by the opener is kept as is; otherwise a new number is drawn from the coding
     // rule of the resource data config entity.
     if (code != null) { 
       // 如果传入编码，则取传入值
       getModel().setValue(NUMBER, code); 
     } else { 
       String newNum = ""; 
       try { 
         // 按编码规则获取新编码
         newNum = CodeRuleServiceHelper.getNumber(MRP_RESOURCE_DATACONFIG,
            BusinessDataServiceHelper.newDynamicObject(MRP_RESOURCE_DATACONFIG), null); 
       } catch (Exception ex) { 
         // If the coding rule fails, the user sees the message and the number is set to an empty
         // string rather than left unset.
         getView().showErrorNotification(ex.getMessage()); 
       } 
       getModel().setValue(NUMBER, newNum); 
     } 
     // The name is written even when the opener passed none, so it can become null.
     getModel().setValue(NAME, name); 
     getView().updateView(NUMBER); 
     getView().updateView(NAME); 
     if (source != null)
     {
       getModel().setValue(SRCBILL, source); 
     }
     
     FilterGrid filterGrid = (FilterGrid)getView().getControl(FILTERGRIDAP); 
    // 判断是否传入字段转换，如果传入使用字段转换集合的过滤条件
     if (billfieldtransferId != null) { 
       DynamicObject billfieldtransfer = BusinessDataServiceHelper.loadSingleFromCache(
          Long.valueOf(String.valueOf(billfieldtransferId)), "mrp_billfieldtransfer"); 
       // If no transfer record is found, this whole branch is skipped: the grid keeps its columns,
       // stays enabled and the custom control is not filled.
       if (billfieldtransfer != null) { 
         getModel().setValue(BILLFIELDTRANSFER, billfieldtransfer); 
         // The transfer's own source bill overrides any "source" parameter set just above.
         getModel().setValue(SRCBILL, billfieldtransfer.get("srcbill.id")); 
         initCustomEntryentity(billfieldtransfer); 
         String filter = (String)parameterParams.get("conditionValue"); 
         // 按源单设置过滤字段
         setFilterByDestBillType(billfieldtransfer.getString("srcbill.number"), filterGrid); 
         if (StringUtils.isNotEmpty(filter)) { 
           FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filter,
              FilterCondition.class); 
           filterGrid.SetValue(filterCondition); 
           filterGrid.getFilterGridState(); 
         } 
         getView().updateView(BILLFIELDTRANSFER); 
         getView().updateView(SRCBILL); 

       } 
     }
     else { 
       // 如果未传入字段转换
       setFilterByDestBillType(MRP_RESOURCE_DATACONFIG, filterGrid); 
       getView().setEnable(Boolean.valueOf(false), new String[] {FILTERGRIDAP});
      
       setDataToNose(new Object[0]);
     }

     // Reads the opener's model, so this form expects to be shown with a parent view.
     IDataModel model = getView().getParentView().getModel(); 
     String status = (String)model.getValue("status"); 
     // Any parent status other than "A", including null, makes the dialog read-only: conversion
     // panel and filter grid disabled, OK hidden.
     if (!"A".equals(status)) { 
       // 父页面状态不为A时，转换规则及过滤条件置灰不可编辑，并隐藏确定按钮
       getView().setEnable(Boolean.valueOf(false), new String[] {"flexpanelap"});
       getView().setEnable(Boolean.valueOf(false), new String[] {FILTERGRIDAP});
       getView().setVisible(Boolean.valueOf(false), new String[] {BTNOK});
     } 
     Object type = parameterParams.get("type"); 
     // Type "handleTarget" from the opener lands the user directly on the target field tab.
     if ("handleTarget".equals(type)) { 
       // 切换到目标字段tab页
       Tab tab = (Tab)(Tab)getControl("tabap"); 
       if (tab != null) {
         tab.activeTab("tabpageap1");
       }
     } 
     // The org is copied from the parent on every open.
     getModel().setValue("org", model.getValue("org")); 
   }
   
   public void propertyChanged(PropertyChangedArgs e)
   {
     super.propertyChanged(e); 
     String name = e.getProperty().getName(); 
     ChangeData[] changeData = e.getChangeSet(); 
     // Only the first change in the set is read; the old and new values drive all branches below.
     Object newValue = changeData[0].getNewValue(); 
     Object oldValue = changeData[0].getOldValue(); 
     String srcbillName;
     // The old transfer's source bill name is kept to tell whether the current name was filled
     // automatically from it.
     if (BILLFIELDTRANSFER.equals(name)) { 
    	 srcbillName = ""; 
       if (oldValue != null) { 
         DynamicObject oldtransferds = (DynamicObject)oldValue; 
         srcbillName = oldtransferds.getString("srcbill.name"); 
       } 
       String nameds = (String)getModel().getValue("name"); 
       FilterGrid filterGrid = (FilterGrid)(FilterGrid)getView().getControl(FILTERGRIDAP); 
       // Any condition built for the previous transfer is discarded before the new one is applied.
       filterGrid.SetValue(new FilterCondition()); 
       filterGrid.getFilterGridState(); 
       if (newValue != null) { 
         DynamicObject billfieldtransfer = (DynamicObject)newValue; 
         getModel().setValue(SRCBILL, billfieldtransfer.get("srcbill.id")); 
         setFilterByDestBillType(billfieldtransfer.getString("srcbill.number"), filterGrid); 
         initCustomEntryentity(billfieldtransfer); 
         // The name is replaced only when empty or still equal to the old source bill name: with
         // old name "A" and current name "A" it becomes the new source bill's name, while a typed
         // name "B" is kept.
         if ((StringUtils.isEmpty(nameds)) || (StringUtils.equals(nameds, srcbillName))) { 
           getModel().setValue(NAME, billfieldtransfer.get("srcbill.name")); 
         } 
         getView().setEnable(Boolean.valueOf(true), new String[] {FILTERGRIDAP});
       } else { 
    	   // Clearing the transfer disables the grid, empties the custom control and clears the
    	   // name only if it still equals the old source bill name.
    	   getView().setEnable(Boolean.valueOf(false), new String[] {FILTERGRIDAP});
    	   setDataToNose(new Object[0]);
         if ((StringUtils.isNotEmpty(nameds)) && (StringUtils.equals(nameds, srcbillName))) { 
           getModel().setValue(NAME, null); 
         } 
       } 
       getView().updateView(FILTERGRIDAP);
       // 源单与字段转换的源单不一致时，清空字段转换
     } else if (SRCBILL.equals(name)) { 
       DynamicObject billfieldtransfer = (DynamicObject)getModel().getValue(BILLFIELDTRANSFER); 
       if ((billfieldtransfer != null) && (newValue != null)) { 
         DynamicObject srcbill = (DynamicObject)newValue; 
         if (!Objects.equal(srcbill.getPkValue(), billfieldtransfer.get("srcbill.id"))) { 
           getModel().setValue(BILLFIELDTRANSFER, null); 
         } 
       } 
     } 
   }

   private void initCustomEntryentity(DynamicObject dynamicObject)
   {
	   int i = 0 ;
     // Reloads the transfer by primary key from cache, so the rows come from the stored record; if
     // it is not found the custom control is left untouched.
     DynamicObject billfieldtransfer = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "mrp_billfieldtransfer"); 
     if (billfieldtransfer == null) { 
       return; 
     } 
     DynamicObjectCollection dynamicCollection = billfieldtransfer.getDynamicObjectCollection(ENTRYENTITY); 
     Object[] objects = new Object[dynamicCollection.size()]; 
     putValueToTextMap(); 
     // One global id per entry row; it becomes the row's id and the prefix of its option values,
     // e.g. id 1001 gives options 1001-1 to 1001-5.
     long[] genGlobalLongIds = DB.genGlobalLongIds(dynamicCollection.size()); 
     for (int x = 0; x < dynamicCollection.size(); x++) { 
       DynamicObject dy = (DynamicObject)dynamicCollection.get(x); 
       Map<String, Object> message = new HashMap(8); 
       String id = String.valueOf(genGlobalLongIds[x]); 
       message.put(ID, id); 
       Object[] object = new Object[labelList.size()]; 
       for (int j = 0; j < labelList.size(); j++) { 
         Map<String, String> fieldMap = new HashMap(8); 
         fieldMap.put(VALUE, id + "-" + (j + 1)); 
         fieldMap.put(LABEL, (String)labelList.get(j)); 
         object[j] = fieldMap; 
       } 
       message.put(FIELD, object); 
       // Target text is the destination field name and entity flag joined by a space.
       String target = dy.getString("destfieldname") + " " + dy.getString("destentityflag"); 
       message.put(TARGET, target); 
       // An unknown converttype yields "", so the row has no text and none of the branches below
       // adds a source.
       String type = getChangeType(dy.getString("converttype")); 
       message.put(TYPE, type); 
       message.put(TEXT, textMap.get(message.get(TYPE)));
       if (SOURCE.equals(type)) {             
         String source = dy.getString("sourcefieldname") + " " + dy.getString("sourcefieldflag"); 
         message.put(SOURCE, source);
       } else if (COMPUTE.equals(type)) {
         // Compute rows show the translated expression of the stored formula JSON and also carry
         // the raw JSON for later editing.
         Object formula_save = dy.get("calculateexc_tag"); 
         if ((formula_save != null) && (!formula_save.toString().isEmpty())) {
           CRFormula formula = 
             (CRFormula)SerializationUtils.fromJsonString(formula_save.toString(), CRFormula.class); 
           message.put(SOURCE, formula.getExprTran()); 
           message.put(FORMULA_SAVE, formula_save); 
         } 
       }
       else if (CONDITION.equals(type)) { 
         Object formula_save = dy.get("calculateexc_tag"); 
         if ((formula_save != null) && (!formula_save.toString().isEmpty())) {
           CRValByConditions valByConditions = 
             (CRValByConditions)SerializationUtils.fromJsonString(formula_save.toString(), 
             CRValByConditions.class); 
           // Condition rows join the translated formula of each item with a single backslash and
           // drop the trailing one: items "a>1" and "b" give "a>1\b". If every item lacks a
           // formula, the source is "".
           if (valByConditions.getItems().size() > 0) {
             StringBuilder sb = new StringBuilder(); 
             for (CRValByCondition val : valByConditions.getItems()) { 
               CRFormula formula = val.getFormula(); 
               if (formula != null) {
                 sb.append(formula.getExprTran()).append("\\"); 
               } 
             } 
             String substring = ""; 
             if (sb.length() != 0) {
               substring = sb.substring(0, sb.length() - 1); 
             } 
             message.put(SOURCE, substring); 
             message.put(FORMULA_SAVE, formula_save); 
           } 
         } 
       }
       else if ((OTHER.equals(type)) || (FLEXMETRIC.equals(type))) { 
         String formula_save = dy.getString("calculateexc_tag"); 
         String source = dy.getString("sourcefieldname") + " " + dy.getString("sourcefieldflag"); 
         message.put(SOURCE, source); 
         message.put(FORMULA_SAVE, formula_save); 
         if (source.trim().isEmpty()) {
           if ((formula_save != null) && (!formula_save.isEmpty())) {
             CRFormula formula = (CRFormula)SerializationUtils.fromJsonString(formula_save, 
               CRFormula.class); 
             message.put(SOURCE, formula.getExprTran());
           }
         } else if ((formula_save != null) && (!formula_save.isEmpty())) {
           CRFormula formula = (CRFormula)SerializationUtils.fromJsonString(formula_save, CRFormula.class); 
           message.put(FORMULA, formula.getExprTran());
         } 
       } else if (CONSTANT.equals(type)) { 
         // Constant rows also store their value as formula JSON and show its translated
         // expression.
         Object formula_save = dy.get("calculateexc_tag"); 
         if ((formula_save != null) && (!formula_save.toString().isEmpty())) {
           CRFormula formula = 
             (CRFormula)SerializationUtils.fromJsonString(formula_save.toString(), CRFormula.class); 
           message.put(SOURCE, formula.getExprTran()); 
           message.put(FORMULA_SAVE, formula_save); 
         } 
       } 
       // i advances in step with x, so objects keeps one map per entry row in entry order.
       objects[i] = message; 
       i = i + 1; 
     } 
     setDataToNose(objects); 
   }
  
   private void setDataToNose(Object[] noseData)
   {
     // Does nothing when the form has no custom control.
     CustomControl control = (CustomControl)getView().getControl("customcontrolap"); 
     if (control == null) { 
       return; 
     } 
     Map<String, Object> paramsMap = new HashMap(); 
     // Payload asks the control to re-initialize with the given rows; isEnglish is true only for
     // the "en-US" language tag and isSubmit is always true.
     paramsMap.put("action", "init"); 
     paramsMap.put("rowData", noseData); 
     paramsMap.put("isEnglish", Boolean.valueOf(false)); 
     if ("en-US".equals(Lang.get().getLangTag())) {
       paramsMap.put("isEnglish", Boolean.valueOf(true)); 
     }
       
     paramsMap.put("isSubmit", Boolean.valueOf(true)); 
     control.setData(paramsMap); 
   }
   
   private void putValueToTextMap()
   {
     this.textMap.put(SOURCE, ResManager.loadKDString("字段", "BillFieldTransferEdit_34", "mpscmm-msplan-formplugin",
        new Object[0])); 
     this.textMap.put(COMPUTE, ResManager.loadKDString("公式", "BillFieldTransferEdit_35", "mpscmm-msplan-formplugin",
        new Object[0])); 
     this.textMap.put(CONDITION, ResManager.loadKDString("条件", "BillFieldTransferEdit_36", "mpscmm-msplan-formplugin",
        new Object[0])); 
     this.textMap.put(CONSTANT, ResManager.loadKDString("常量", "BillFieldTransferEdit_37", "mpscmm-msplan-formplugin",
        new Object[0])); 
     this.textMap.put(OTHER, ResManager.loadKDString("其他", "BillFieldTransferEdit_32", "mpscmm-msplan-formplugin",
        new Object[0])); 
     this.textMap.put(FLEXMETRIC, ResManager.loadKDString("弹性匹配", "BillFieldTransferEdit_40", 
        "mpscmm-msplan-formplugin", new Object[0])); 
   }
   
   private String getChangeType(String type)
   {
     // Maps converttype codes "0" to "5" to the row type keys; any other code, including null,
     // returns "".
     if ("3".equals(type))
       return CONSTANT; 
     if ("4".equals(type))
       return OTHER; 
     if ("2".equals(type))
       return CONDITION; 
     if ("1".equals(type))
       return COMPUTE; 
     if ("0".equals(type))
       return SOURCE; 
     if ("5".equals(type)) {
       return FLEXMETRIC; 
     }
     return ""; 
   }
   
   public void registerListener(EventObject e)
   { 
     addClickListeners(new String[] { BTNOK });
     // The transfer control may be absent from the layout, in which case no F7 filtering is
     // attached.
     BasedataEdit billfieldtransfer = (BasedataEdit)getView().getControl(BILLFIELDTRANSFER); 
     if (billfieldtransfer != null) { 
       billfieldtransfer.addBeforeF7SelectListener(this); 
     }
   }
   
   public void beforeF7Select(BeforeF7SelectEvent e)
   { 
     String key = e.getProperty().getName(); 
     if (BILLFIELDTRANSFER.equals(key)) { 
       ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter(); 
       List<QFilter> filters = new ArrayList(16); 
       // Candidate transfers must target the parent's business entity and come from the current
       // source bill; each condition is added only when its value is set, so with neither the list
       // is not narrowed.
       IDataModel model = getView().getParentView().getModel(); 
       DynamicObject businessentity = (DynamicObject)model.getValue(BUSINESSENTITY); 
       if (businessentity != null) { 
         filters.add(new QFilter("destbill.id", "=", businessentity.getPkValue()));
       } 
       DynamicObject srcbill = (DynamicObject)getModel().getValue(SRCBILL); 
       if (srcbill != null) { 
         filters.add(new QFilter("srcbill.id", "=", srcbill.getPkValue())); 
       } 
       showParameter.getListFilterParameter().setQFilters(filters); 
     } 
   }
   
   public void click(EventObject evt)
   {
     Control btn = (Control)evt.getSource(); 
     Map<String, Object> params = new HashMap(16);
     String key = btn.getKey(); 
     if (BTNOK.equals(key)) {
       FilterGrid filterGrid = (FilterGrid)getView().getControl(FILTERGRIDAP); 
       
       // 获取过滤器状态
       FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState(); 
       // The current grid condition is serialized to JSON so the parent can store it and pass it
       // back as "conditionValue".
       String filter = SerializationUtils.toJsonString(filterGridState.getFilterCondition()); 
       String number = (String)getModel().getValue(NUMBER); 
       String name = (String)getModel().getValue(NAME); 
       DynamicObject billfieldtransfer = (DynamicObject)getModel().getValue(BILLFIELDTRANSFER); 
       params.put("filter", filter); 
       params.put(NUMBER, number); 
       params.put(NAME, name); 
       if (billfieldtransfer != null) { 
         params.put(BILLFIELDTRANSFER, billfieldtransfer); 
       } 
       FormShowParameter parameter = getView().getFormShowParameter();
       Map<String, Object> parameterParams = parameter.getCustomParams(); 
       // The opener's "id" is echoed back unchanged.
       Object id = parameterParams.get(ID); 
       
       params.put(ID, id);       
       Object rowId = parameterParams.get("rowId");       
       //rowId为空，则表示新增，type=add
       if (rowId == null) {
         params.put("rowId", String.valueOf(UUID.randomUUID())); 
         params.put("type", "add");
       }
       else {
         params.put("rowId", rowId); 
         params.put("type", "edit");
       }       
       // Data is handed to the parent before the dialog closes.
       getView().returnDataToParent(params); 
       getView().close(); 
     } 
   }
   
   private void setFilterByDestBillType(String number, FilterGrid filterGrid)
   {
     // A null entity number or missing grid leaves the grid unchanged.
     if ((number == null) || (filterGrid == null)) { 
       return; 
     } 
     MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number); 
     MrpEntityTypeUtil helper = new MrpEntityTypeUtil(); 
     List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType); 
     // Columns come from MrpEntityTypeUtil for the given entity, and the value is reset to an
     // empty condition, so callers must set any saved condition afterwards.
     filterGrid.setEntityNumber(mainEntityType.getName()); 
     filterGrid.setFilterColumns(cols); 
     filterGrid.SetValue(new FilterCondition()); 
     getView().updateView(FILTERGRIDAP); 
   }
 }
