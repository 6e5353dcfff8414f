package kd.bos.algo;

import java.util.Map;

/** Stand-in for the platform's class of this name: one row of a DataSet, by field name. */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public java.util.Date getDate(String field) {
        return (java.util.Date) values.get(field);
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public java.math.BigDecimal getBigDecimal(String field) {
        Object v = values.get(field);
        return v == null || v instanceof java.math.BigDecimal ? (java.math.BigDecimal) v : new java.math.BigDecimal(v.toString());
    }
}
