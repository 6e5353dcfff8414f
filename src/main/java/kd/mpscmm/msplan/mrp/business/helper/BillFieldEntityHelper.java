package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

/**
 * Field helpers over entity metadata, shared by the field-listing forms.
 */
public class BillFieldEntityHelper {

    /**
     * The display name of a field's data type, as shown in the "datatype" column of field lists.
     */
    public static String getMetaDataFieldType(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return ResManager.loadKDString("基础资料", "BillFieldEntityHelper_0", "mpscmm-msplan-business");
        } else if (property instanceof DecimalProp) {
            return ResManager.loadKDString("小数", "BillFieldEntityHelper_1", "mpscmm-msplan-business");
        } else if (property instanceof IntegerProp || property instanceof LongProp) {
            return ResManager.loadKDString("整数", "BillFieldEntityHelper_2", "mpscmm-msplan-business");
        } else if (property instanceof DateTimeProp) {
            return ResManager.loadKDString("日期", "BillFieldEntityHelper_3", "mpscmm-msplan-business");
        } else if (property instanceof BooleanProp) {
            return ResManager.loadKDString("布尔", "BillFieldEntityHelper_4", "mpscmm-msplan-business");
        } else if (property instanceof ComboProp) {
            return ResManager.loadKDString("下拉列表", "BillFieldEntityHelper_5", "mpscmm-msplan-business");
        }
        return ResManager.loadKDString("文本", "BillFieldEntityHelper_6", "mpscmm-msplan-business");
    }
}
