package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.event = new FilterContainerInitEvent(source, commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }
}
