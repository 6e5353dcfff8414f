package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("no field " + field + " in the row " + values.keySet());
        }
        return values.get(field);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
