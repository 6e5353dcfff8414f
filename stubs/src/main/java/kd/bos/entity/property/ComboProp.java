package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ComboProp extends FieldProp {
    private List<String> values = new ArrayList<>();

    { propertyType = String.class; }

    public List<String> getValues() {
        return values;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }

    private final java.util.Map<String, String> names = new java.util.HashMap<>();

    /** The caption of a value, as the metadata file gives it ("combo:VALUE=caption,..."). */
    public java.util.Map<String, String> getNames() {
        return names;
    }

    /** The combo's items: a new list on each call, so a plug-in's changes leave the metadata alone. */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        java.util.List<kd.bos.entity.ValueMapItem> items = new ArrayList<>();
        for (String v : values) {
            items.add(new kd.bos.entity.ValueMapItem(v, new kd.bos.dataentity.entity.LocaleString(names.getOrDefault(v, v))));
        }
        return items;
    }

    /** The items offered: their values become the values the field takes, with their captions. */
    public void setComboItems(List<ValueMapItem> comboItems) {
        values.clear();
        names.clear();
        for (ValueMapItem item : comboItems) {
            values.add(item.getValue());
            names.put(item.getValue(), String.valueOf(item.getName()));
        }
    }

}
