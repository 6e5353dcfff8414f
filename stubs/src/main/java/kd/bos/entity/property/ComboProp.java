package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ComboProp extends FieldProp {
    private List<String> values = new ArrayList<>();

    { propertyType = String.class; defaultValue = ""; }

    public List<String> getValues() {
        return values;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The items of the metadata, captioned by their values; a new list on each call. */
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        values.forEach(v -> items.add(new ValueMapItem(new LocaleString(v), v)));
        return items;
    }
}
