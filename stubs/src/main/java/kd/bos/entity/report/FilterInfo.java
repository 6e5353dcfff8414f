package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
