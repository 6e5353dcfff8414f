/*
 * Fills the entry of this form with one row per field of the target entity chosen by the opener.
 * afterBindData sets the target entity from the custom parameters and calls queryMetaDataInfo.
 * That method clears the entry, resolves the entity's metadata from the selected record's primary
 * key and creates the rows. buildRow then writes each row's identifier, display name, default
 * value, data type, business data type and, for base data fields, the referenced entity.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public class TargetentityDetailEdit extends AbstractBillPlugIn
 {
   /**
    * 目标实体
    */
   private static final String TARGETENTITY = "targetentity";
   /**
    * 目标字段分录
    */
   private static final String ENTRYENTITY = "entryentity";
   /**
    * 标识
    */
   private static final String SIGNID = "signid";
   /**
    * 名称
    */
   private static final String SIGNNAME = "signname";
   /**
    * 数据类型
    */
   private static final String DATATYPE = "datatype";
   /**
    * 业务数据类型
    */
   private static final String BIZDATATYPE = "bizdatatype";
   /**
    * 预设值
    */
   private static final String DEFAULTVALUE = "defaultvalue";
   /**
    * 来源类型
    */
   private static final String SRCTYPE = "srctype";
   
   public void afterBindData(EventObject e)
   {
     super.afterBindData(e); 
     // 获取传入参数
     FormShowParameter parameter = getView().getFormShowParameter();
     Map<String, Object> parameterParams = parameter.getCustomParams(); 
     // Without a target entity parameter the entry is left as bound and no metadata is read.
     Object targetentity = parameterParams.get(TARGETENTITY);
     // 设置目标实体并加载其字段
     if (targetentity != null) {
       getModel().setValue(TARGETENTITY, targetentity); 
       getView().updateView(TARGETENTITY); 
       queryMetaDataInfo(); 
     }
   }
   
   private void queryMetaDataInfo()
   {
     // Existing rows are deleted first so a reload does not append duplicates.
     getModel().deleteEntryData(ENTRYENTITY); 
     MainEntityType dataEntityType = getMainEntityType(TARGETENTITY);
     if (dataEntityType != null) {
       Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
       if ((allFields != null) && (allFields.size() > 0)) {
         // Rows are created in one batch sized to the field count, then filled by index in the
         // map's key order.
         getModel().batchCreateNewEntryRow(ENTRYENTITY, allFields.size()); 
         int rowIndex = 0; 
         for (String field : allFields.keySet()) {
           buildRow(dataEntityType, rowIndex, field); 
           rowIndex++; 
         } 
       } 
     } 
     getView().updateView(ENTRYENTITY); 
   }
   
   private MainEntityType getMainEntityType(String entityname)
   {
     DynamicObject accEntity = (DynamicObject)getModel().getValue(entityname); 
     if (accEntity != null) {
       // The selected record's primary key is used as the entity number for the metadata lookup;
       // with no record selected a KDBizException naming the property is thrown.
       Object billentityPkValue = accEntity.getPkValue();
       MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billentityPkValue.toString()); 
       return dataEntityType; 
     } 
     throw new KDBizException(
        String.format(ResManager.loadKDString("“%s”不属于实体类型的字段", "TargetentityDetailEdit_4",
       "mpscmm-msplan-formplugin", new Object[0]), new Object[] { entityname }));
   }
   
   private void buildRow(MainEntityType dataEntityType, int rowIndex, String signid)
   {
     DynamicProperty findProperty = (DynamicProperty)dataEntityType.findProperty(signid); 
     getModel().setValue(SIGNID, signid, rowIndex); 
     // Fields inside an entry are identified as entry name, dot, field name: field "qty" in entry
     // "billentry" gives "billentry.qty".
     if ((findProperty.getParent() instanceof EntryType)) {
       EntryType entry = (EntryType)findProperty.getParent(); 
       getModel().setValue(SIGNID, entry.getName() + '.' + signid, rowIndex); 
     } else {
       getModel().setValue(SIGNID, signid, rowIndex); 
     }
       
     LocaleString signName = findProperty.getDisplayName(); 
     getModel().setValue(SIGNNAME, signName, rowIndex); 
     
     Object defaultValue = findProperty.getDefaultValue(); 
     // A default value is written only when it is not blank.
     if (StringUtils.isNotBlank(defaultValue)) {
       getModel().setValue(DEFAULTVALUE, defaultValue, rowIndex);
     }
     String dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty); 
     getModel().setValue(DATATYPE, dataType, rowIndex); 
     // Text fields are labelled auxiliary information and org fields main business organization.
     // Base data fields are labelled common dimension and also record their referenced entity id
     // as source type. Org is tested before base data, so an org field that is also base data gets
     // the org label. Other property types leave the business data type empty.
     if ((findProperty instanceof TextProp)) {
       getModel().setValue(BIZDATATYPE, 
          ResManager.loadKDString("辅助信息", "TargetentityDetailEdit_1", "mpscmm-msplan-formplugin", new Object[0]), rowIndex);
     } else if (((Object) findProperty instanceof OrgProp)) {
       getModel().setValue(BIZDATATYPE, 
          ResManager.loadKDString("主业务组织", "TargetentityDetailEdit_2", "mpscmm-msplan-formplugin", new Object[0]), rowIndex); 
     } else if (((Object) findProperty instanceof BasedataProp)) {
       getModel().setValue(BIZDATATYPE, 
          ResManager.loadKDString("普通维度", "TargetentityDetailEdit_3", "mpscmm-msplan-formplugin", new Object[0]), rowIndex);
       BasedataProp baseData = (BasedataProp)(Object)findProperty; 
       String baseEntityId = baseData.getBaseEntityId(); 
       getModel().setValue(SRCTYPE, baseEntityId, rowIndex);
     }
       
   }
 }
