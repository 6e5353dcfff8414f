package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ListFilterParameter implements Serializable {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
