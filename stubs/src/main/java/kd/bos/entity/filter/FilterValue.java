package kd.bos.entity.filter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
