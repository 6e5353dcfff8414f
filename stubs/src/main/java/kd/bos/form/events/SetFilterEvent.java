package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
