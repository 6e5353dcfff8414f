package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
