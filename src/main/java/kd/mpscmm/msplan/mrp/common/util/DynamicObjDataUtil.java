/*
 * Reads a head field from a data model and returns it as text.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据对象工具
 */
public class DynamicObjDataUtil {
    /**
     * A head field's value as text: a base-data value gives its primary key; an empty field gives null.
     */
    public static String getDataModelStringData(IDataModel model, String field) {
        Object value = model.getValue(field);
        if (value instanceof DynamicObject) {
            // A base-data value is replaced by its primary key, so a referenced record with id
            // 1001 gives "1001".
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }
}
