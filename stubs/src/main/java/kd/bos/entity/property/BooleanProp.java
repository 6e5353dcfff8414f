package kd.bos.entity.property;


/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BooleanProp extends FieldProp {
    { propertyType = Boolean.class; defaultValue = Boolean.FALSE; }

    @Override
    public Object convert(Object value) {
        return value instanceof Boolean ? value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
