package kd.bos.entity.property;


/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class LongProp extends FieldProp {
    { propertyType = Long.class; defaultValue = 0L; }

    @Override
    public Object convert(Object value) {
        return value == null || value.toString().isEmpty() ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
