package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class CRValByConditions {
    private List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items;
    }
}
