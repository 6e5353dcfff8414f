package kd.bos.dataentity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
