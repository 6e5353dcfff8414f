package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's multi-select base-data property: its value is a collection of rows,
 * each holding one chosen record under "fbasedataid".
 */
public class MulBasedataProp extends FieldProp implements IBasedataField {
    private DynamicObjectType itemType;
    private String baseEntityId;
    private boolean mustInput;

    { propertyType = DynamicObjectCollection.class; }

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return itemType;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public BasedataProp getRefBaseProp() {
        BasedataProp p = new BasedataProp();
        p.setBaseEntityId(baseEntityId);
        return p;
    }

    @Override
    public Object getDefaultValue() {
        return new DynamicObjectCollection(itemType, null);
    }

    /** Ids (an array, a collection or "1,2" text) or rows; each id becomes a row with its record. */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        if (itemType == null) {
            itemType = new DynamicObjectType(name);
            itemType.addProperty("fbasedataid");
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        Object[] ids = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value
                : value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray() : value.toString().split(",");
        for (Object id : ids) {
            DynamicObject o = id instanceof DynamicObject ? (DynamicObject) id
                    : id.toString().trim().isEmpty() ? null : Store.get().loadSingle(baseEntityId, id.toString().trim());
            if (o != null) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", o);
                row.setPkValue(o.getPkValue());
            }
        }
        return rows;
    }
}
