package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's DataSet: rows read once from the start; copy() gives a fresh reader,
 * filter() takes the expression form "FIELD in PARAM", leftJoin() joins two sets in memory.
 */
public class DataSet implements AutoCloseable, Iterable<Row> {
    private final String[] fields;
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(String[] fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    public DataSet copy() {
        return new DataSet(fields, rows);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        String[] p = expr.trim().split("\\s+");
        if (!"in".equalsIgnoreCase(p.length > 1 ? p[1] : "")) {
            return filterConditions(expr, params);
        }
        if (p.length != 3) {
            throw new IllegalArgumentException("filter expression not supported: " + expr);
        }
        QFilter f = new QFilter(p[0], "in", params.get(p[2]));
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (f.test(r::get)) {
                kept.add(r);
            }
        }
        return new DataSet(fields, kept);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /**
     * Closing does nothing in this stub, unlike the platform's DataSet, where close releases the
     * resources behind the set.
     */
    @Override
    public void close() {
    }

    /** A left join being built: on(left field, right field), select(fields), finish(). */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private List<String> select = new ArrayList<>();

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            select = new ArrayList<>(Arrays.asList(leftFields));
            select.addAll(Arrays.asList(rightFields));
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                List<Map<String, Object>> matches = new ArrayList<>();
                for (Map<String, Object> r : right.rows) {
                    if (l.get(leftField) != null && QFilter.compare(l.get(leftField), r.get(rightField)) == 0) {
                        matches.add(r);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(new LinkedHashMap<>());
                }
                for (Map<String, Object> r : matches) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String f : select) {
                        row.put(f, l.containsKey(f) ? l.get(f) : r.get(f));
                    }
                    out.add(row);
                }
            }
            return new DataSet(select.toArray(new String[0]), out);
        }
    }

    /** The rows still to be read. */
    /** The rows not read yet. */
    @Override
    public java.util.Iterator<Row> iterator() {
        return new java.util.Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** Conditions "FIELD op OPERAND" joined by "and"; an operand is a parameter's name or a literal. */
    private DataSet filterConditions(String expr, Map<String, Object> params) {
        List<QFilter> filters = new ArrayList<>();
        for (String c : expr.trim().split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)\\s*(>=|<=|<>|!=|=|>|<)\\s*(\\S+)").matcher(c.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("filter expression not supported: " + expr);
            }
            String operand = m.group(3).replaceAll("^'|'$", "");
            filters.add(new QFilter(m.group(1), m.group(2), params != null && params.containsKey(operand) ? params.get(operand) : operand));
        }
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (filters.stream().allMatch(f -> f.test(r::get))) {
                kept.add(r);
            }
        }
        return new DataSet(fields, kept);
    }
}
