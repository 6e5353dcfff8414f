package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterCondition implements Serializable {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    @Override
    public String toString() {
        return filterRow.toString();
    }
}
