package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ComboProp extends FieldProp {
    private List<String> values = new ArrayList<>();

    { propertyType = String.class; }

    public List<String> getValues() {
        return values;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
