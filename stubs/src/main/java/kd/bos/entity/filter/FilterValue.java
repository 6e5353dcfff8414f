package kd.bos.entity.filter;

import java.io.Serializable;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterValue implements Serializable {
    private Object value;

    public FilterValue() {
    }

    public FilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
