package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ComboField implements Serializable {
    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
