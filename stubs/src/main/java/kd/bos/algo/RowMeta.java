package kd.bos.algo;

import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RowMeta {
    private final List<String> fields;

    public RowMeta(List<String> fields) {
        this.fields = fields;
    }

    public String[] getFieldNames() {
        return fields.toArray(new String[0]);
    }

    /** The index of the field, or -1 (with failOnMissing false) when there is none. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }
}
