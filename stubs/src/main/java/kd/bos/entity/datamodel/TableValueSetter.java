package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TableValueSetter {
    private final String[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public String[] getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
