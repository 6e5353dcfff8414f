package kd.bos.entity.property;


/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TextProp extends FieldProp {
    { propertyType = String.class; defaultValue = ""; }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
