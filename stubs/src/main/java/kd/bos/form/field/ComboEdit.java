package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
    }

    /** The items a plug-in set, or null while the metadata's items stand. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
