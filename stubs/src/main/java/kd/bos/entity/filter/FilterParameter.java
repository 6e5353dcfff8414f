package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
