package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class LoadCustomControlMetasArgs extends EventObject {
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
