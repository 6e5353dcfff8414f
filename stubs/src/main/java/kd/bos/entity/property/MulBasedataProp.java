package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's multi-basedata property: the value is a collection of rows, each
 * holding one chosen record in "fbasedataid". Not stored by the stand-in's store.
 */
public class MulBasedataProp extends BasedataProp {
    private DynamicObjectType itemType;

    { propertyType = MulBasedataDynamicObjectCollection.class; }

    private synchronized DynamicObjectType itemType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(name);
            itemType.addProperty("id");
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setBaseEntityId(getBaseEntityId());
            itemType.registerProperty(ref);
        }
        return itemType;
    }

    /** A collection, or pks (one, a collection, or "1,2"); each pk becomes a row with its record. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof MulBasedataDynamicObjectCollection) {
            return value;
        }
        Collection<?> pks = value instanceof Collection ? (Collection<?>) value : Arrays.asList(value.toString().split(","));
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(itemType(), null);
        for (Object pk : pks) {
            Object record = super.convert(pk);
            if (record != null) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", record);
            }
        }
        return rows;
    }
}
