package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter: written from the project's calls only. The stand-in
 * evaluates it in Java on loaded records ({@link #test}).
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"and", f});
        }
        return this;
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"or", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property this filter and its nested filters name. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        list.add(property);
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).properties());
        }
        return list;
    }

    /** Stand-in evaluation: resolve reads a property path of the row under test. */
    public boolean test(Function<String, Object> resolve) {
        boolean result = "1".equals(property) ? compare(1, value) == 0 == "=".equals(cp) : match(resolve.apply(property));
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(resolve);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=": return compare(actual, value) == 0;
            case "!=":
            case "<>": return compare(actual, value) != 0;
            case ">": return compare(actual, value) > 0;
            case ">=": return compare(actual, value) >= 0;
            case "<": return compare(actual, value) < 0;
            case "<=": return compare(actual, value) <= 0;
            case "in": return in(actual);
            case "not in": return !in(actual);
            case "is null": return isEmpty(actual);
            case "is not null": return !isEmpty(actual);
            case "like":
            case "ftlike": {
                // Every % is dropped and the rest is searched for anywhere in the text, so 'ab%'
                // matches 'xaby' in this stub. This is unlike SQL LIKE, where 'ab%' matches only
                // text that starts with ab and _ stands for any single character.
                String pattern = String.valueOf(value).replace("%", "");
                return actual != null && norm(actual).toString().contains(pattern);
            }
            case "not like": return actual == null || !norm(actual).toString().contains(String.valueOf(value).replace("%", ""));
            default: throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private static boolean isEmpty(Object v) {
        v = norm(v);
        return v == null || "".equals(v);
    }

    private boolean in(Object actual) {
        for (Object v : values(value)) {
            if (compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character || v instanceof StringBuilder) {
            return v.toString();
        }
        if (v instanceof Date) {
            return new BigDecimal(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v == null ? null : v.toString();
    }

    /** Compares as numbers where both sides read as numbers, else as text; null is least. */
    public static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null && y == null ? 0 : x == null ? ("".equals(y) ? 0 : -1) : ("".equals(x) ? 0 : 1);
        }
        if (x instanceof BigDecimal || y instanceof BigDecimal) {
            try {
                return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
            } catch (NumberFormatException e) {
                return x.toString().compareTo(y.toString());
            }
        }
        return x.toString().compareTo(y.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + (value instanceof Collection || value.getClass().isArray() ? values(value) : "'" + value + "'")));
        for (Object[] n : nests) {
            sb.insert(0, "(").append(' ').append(n[0]).append(' ').append(n[1]).append(')');
        }
        return sb.toString();
    }
}
