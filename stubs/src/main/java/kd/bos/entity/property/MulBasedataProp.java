package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's multi-select base-data property: the value is a collection of rows
 * (pkid, fbasedataid); the stand-in stores the chosen ids in one column, comma separated.
 */
public class MulBasedataProp extends FieldProp implements IBasedataField {
    private String baseEntityId;
    private DynamicObjectType itemType;
    private boolean mustInput;

    { propertyType = MulBasedataDynamicObjectCollection.class; }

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
        itemType = new DynamicObjectType(baseEntityId + "_mul");
        LongProp pkid = new LongProp();
        pkid.setName("pkid");
        itemType.registerProperty(pkid);
        BasedataProp base = new BasedataProp();
        base.setName("fbasedataid");
        base.setBaseEntityId(baseEntityId);
        itemType.registerProperty(base);
    }

    public DynamicObjectType getItemType() {
        return itemType;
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
        return new MulBasedataDynamicObjectCollection(itemType, null);
    }

    /** Ids (an array, a collection or "1,2") or rows become a new collection of rows. */
    @Override
    public Object convert(Object value) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(itemType, null);
        Object[] items = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value
                : value instanceof Collection ? ((Collection<?>) value).toArray() : value.toString().isEmpty() ? new Object[0] : value.toString().split(",");
        for (Object item : items) {
            Object base = item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType
                    ? ((DynamicObject) item).get("fbasedataid") : item;
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", itemType.getProperty("fbasedataid") instanceof BasedataProp
                    ? ((BasedataProp) itemType.getProperty("fbasedataid")).convert(base) : base);
        }
        return rows;
    }
}
