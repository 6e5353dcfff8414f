package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * Stand-in for the platform's filter grid: written from the project's calls only. It holds the
 * entity, the columns a user may filter on and the condition the user entered.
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

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    /** A user's condition row: the field must be one of the grid's columns. */
    public void addRow(String fieldName, String compareType, String value, String logic) {
        if (filterColumns.stream().noneMatch(c -> fieldName.equals(c.get("fieldName")))) {
            throw new IllegalArgumentException("no filter column " + fieldName + " in " + entityNumber);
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
        row.setLogic(logic);
        condition.getFilterRow().add(row);
    }

    @Override
    public String state() {
        List<Object> names = new ArrayList<>();
        filterColumns.forEach(c -> names.add(c.get("fieldName")));
        return "entity " + entityNumber + " columns " + names + " filter " + SerializationUtils.toJsonString(condition.getFilterRow());
    }

    /** Stand-in for the platform's class of this name: written from the project's calls only. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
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
