package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    /** The values of each row, by field (stand-in helper for the model). */
    public List<Map<String, Object>> rows() {
        return rows;
    }
}
