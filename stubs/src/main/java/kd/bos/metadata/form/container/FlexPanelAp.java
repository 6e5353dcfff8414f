package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.control.FieldAp;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class FlexPanelAp {
    private String key;
    private final List<FieldAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    /** The client metadata of the panel and its children. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(i -> children.add(i.createControl()));
        m.put("key", key);
        m.put("items", children);
        return m;
    }

    /** The runtime panel: one control per child, by key (the view supplies their kinds). */
    public Control buildRuntimeControl() {
        Container c = new Container();
        c.setKey(key);
        for (FieldAp ap : items) {
            Control child = new Control();
            child.setKey(ap.getKey());
            c.getItems().add(child);
        }
        return c;
    }
}
