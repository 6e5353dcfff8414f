package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class MulComboField extends Field {
    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
