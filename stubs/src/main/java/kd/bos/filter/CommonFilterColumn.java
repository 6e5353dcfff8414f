package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

/** Stand-in for the platform's common filter column of a list: its choices and default value. */
public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems;
    private String defaultValue;

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return getFieldName() + (comboItems == null ? "" : " items " + comboItems) + (defaultValue == null ? "" : " default " + defaultValue);
    }
}
