package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
