package kd.bos.entity.property;

import java.math.BigDecimal;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DecimalProp extends FieldProp {
    { propertyType = BigDecimal.class; defaultValue = BigDecimal.ZERO; }

    @Override
    public Object convert(Object value) {
        return value == null || value.toString().isEmpty() ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString());
    }
}
