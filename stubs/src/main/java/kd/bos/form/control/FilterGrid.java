package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    @Override
    public String state() {
        if (entityNumber == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("entity " + entityNumber + " columns");
        filterColumns.forEach(c -> sb.append(' ').append(c.get("fieldName")));
        FilterCondition c = state.getFilterCondition();
        c.getFilterRow().forEach(r -> sb.append(" | ").append(r.getFieldName()).append(' ').append(r.getCompareType()).append(' ').append(r.getValue()));
        return sb.toString();
    }

    /** What the user has entered in the grid. */
    public static class FilterGridState {
        private FilterCondition condition;

        public FilterCondition getFilterCondition() {
            return condition == null ? new FilterCondition() : condition;
        }
    }
}
