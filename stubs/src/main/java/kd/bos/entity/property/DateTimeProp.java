package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DateTimeProp extends FieldProp {
    { propertyType = Date.class; }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Date || value.toString().isEmpty()) {
            return value instanceof Date ? value : null;
        }
        String s = value.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }
}
