package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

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

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The items offered; their values become the values the field takes. */
    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        values.clear();
        comboItems.forEach(item -> values.add(item.getValue()));
    }
}
