package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's class of this name: rows of field values for a batch of new entry rows. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new HashMap<>());
        }
        if (!fields.contains(field)) {
            fields.add(field);
        }
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
