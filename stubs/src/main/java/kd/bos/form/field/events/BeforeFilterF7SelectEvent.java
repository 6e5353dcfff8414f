package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
