/*
 * Copies one data row's values field by field into another row, matching by property name;
 * setEntryDatas applies this to each row of an entry collection.
 */
package kd.mpscmm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Copies the field values of one data row to another.
 */
public class FiledSetUtil {

    /** Copies every property of from to to, except the noSet fields and the entries. */
    public static void setFiledData(DynamicObject from, DynamicObject to, List<String> noSet) {
        for (IDataEntityProperty p : from.getDynamicObjectType().getProperties()) {
            // A property is copied only if it is not an entry, is not in noSet and also exists on
            // the target, so rows of different types share values by name. noSet must not be null.
            if (!(p instanceof EntryProp) && !noSet.contains(p.getName()) && to.containsProperty(p.getName())) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    /** Appends to to a copy of each row of from, without the noSet fields. */
    public static void setEntryDatas(DynamicObjectCollection from, DynamicObjectCollection to, List<String> noSet) {
        for (DynamicObject row : from) {
            // addNew appends an empty row to the target, so existing target rows are kept and the
            // copies follow them in source order.
            setFiledData(row, to.addNew(), noSet);
        }
    }
}
