package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * Stand-in for the platform's filter grid control: the entity and columns it offers and the condition
 * the user builds in it (rows added with the console's filter command).
 */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition condition = new FilterCondition();

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    /** A user adds a row to the condition: field, compare type and value. */
    public void addRow(String fieldName, String compareType, String value) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.getValue().add(new FilterValue(value));
        condition.getFilterRow().add(row);
    }

    @Override
    public String toString() {
        List<Object> cols = new ArrayList<>();
        filterColumns.forEach(c -> cols.add(c.get("fieldName")));
        return "filter grid of " + entityNumber + " columns " + cols + " condition " + condition;
    }

    /** The grid's state as the client sends it back. */
    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
