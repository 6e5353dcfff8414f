package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BasedataProp extends FieldProp {
    private String baseEntityId;

    { propertyType = DynamicObject.class; }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private kd.bos.dataentity.metadata.IDataEntityType complexType;

    public kd.bos.dataentity.metadata.IDataEntityType getComplexType() {
        return complexType;
    }

    public void setComplexType(kd.bos.dataentity.metadata.IDataEntityType complexType) {
        this.complexType = complexType;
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
        return Store.get().loadSingle(baseEntityId, s);
    }
}
