package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in internals: a data set held in memory, rows of named values. filter takes conditions
 * "field op operand" joined by "and", an operand being a parameter's name or a literal.
 */
public class Rows implements DataSet {
    private static final Pattern CONDITION = Pattern.compile("\\s*(\\w+)\\s*(>=|<=|<>|!=|=|>|<)\\s*(\\S+)\\s*");

    private final List<String> fields;
    private final List<Object[]> data;

    public Rows(List<String> fields, List<Object[]> data) {
        this.fields = fields;
        this.data = data;
    }

    public Rows(DynamicObjectCollection rows) {
        this(new ArrayList<>(), new ArrayList<>());
        rows.getDynamicObjectType().getProperties().forEach(p -> fields.add(p.getName()));
        for (DynamicObject o : rows) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = o.get(fields.get(i));
            }
            data.add(values);
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        List<Object[]> kept = new ArrayList<>();
        String[] conditions = expression.split("(?i)\\s+and\\s+");
        for (Object[] values : data) {
            boolean ok = true;
            for (String c : conditions) {
                Matcher m = CONDITION.matcher(c);
                if (!m.matches()) {
                    throw new IllegalArgumentException("cannot read filter " + c);
                }
                String operand = m.group(3).replaceAll("^'|'$", "");
                Object right = params != null && params.containsKey(operand) ? params.get(operand) : operand;
                ok &= new QFilter(m.group(1), m.group(2), right).test(f -> values[getRowMeta().getFieldIndex(f, true)]);
            }
            if (ok) {
                kept.add(values);
            }
        }
        return new Rows(fields, kept);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = data.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                Object[] values = it.next();
                return new Row() {
                    public Object get(String field) {
                        return values[getRowMeta().getFieldIndex(field, true)];
                    }

                    public Long getLong(String field) {
                        Object v = get(field);
                        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
                    }

                    public String getString(String field) {
                        Object v = get(field);
                        return v == null ? null : v.toString();
                    }

                    public Date getDate(String field) {
                        return (Date) get(field);
                    }

                    public BigDecimal getBigDecimal(String field) {
                        Object v = get(field);
                        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                    }
                };
            }
        };
    }

    @Override
    public void close() {
    }
}
