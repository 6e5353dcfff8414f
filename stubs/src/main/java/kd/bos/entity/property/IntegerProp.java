package kd.bos.entity.property;


/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class IntegerProp extends FieldProp {
    { propertyType = Integer.class; defaultValue = 0; }

    @Override
    public Object convert(Object value) {
        return value == null || value.toString().isEmpty() ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }
}
