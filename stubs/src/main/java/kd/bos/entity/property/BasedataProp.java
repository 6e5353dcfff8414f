package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BasedataProp extends FieldProp implements IBasedataField {
    private String baseEntityId;

    { propertyType = DynamicObject.class; }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** A pk (Long or String) or a record; the field holds the loaded record, or null when none is found. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String s = value.toString();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        if (!kd.bos.stub.Meta.get(baseEntityId).isTextPk() && !s.matches("-?\\d+")) {
            java.util.List<DynamicObject> byNumber = kd.bos.stub.Query.load(baseEntityId, new kd.bos.orm.query.QFilter("number", "=", s).toArray());
            return byNumber.isEmpty() ? null : byNumber.get(0);
        }
        DynamicObject o = Store.get().loadSingle(baseEntityId, s);
        for (int i = 0; o == null && i < otherEntityIds.length; i++) {
            o = Store.get().loadSingle(otherEntityIds[i], s);
        }
        return o;
    }

    /** Entities the field may also point at (metadata "basedata:A,B"): a pk not found in the base entity is looked up there. */
    private String[] otherEntityIds = new String[0];

    public void setOtherEntityIds(String[] otherEntityIds) {
        this.otherEntityIds = otherEntityIds;
    }

    private DynamicObjectType complexType;
    private String refIdPropName;

    public DynamicObjectType getComplexType() {
        return complexType != null ? complexType : baseEntityId == null ? null : kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public void setComplexType(kd.bos.dataentity.metadata.IDataEntityType complexType) {
        this.complexType = (DynamicObjectType) complexType;
    }

    public DynamicSimpleProperty createRefIDProp() {
        DynamicSimpleProperty p = new DynamicSimpleProperty();
        p.setName(name + "_id");
        return p;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    private DynamicSimpleProperty refIdProp;

    /** The property holding the referenced record's id (NAME_id). */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp == null ? createRefIDProp() : refIdProp;
    }

    /** The table group of the field's column: none in the stand-in's store. */
    public String getTableGroup() {
        return null;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
