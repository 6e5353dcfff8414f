package kd.bos.dataentity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RefObject<T> {
    public T argvalue;

    public RefObject() {
    }

    public RefObject(T value) {
        this.argvalue = value;
    }

    public T getValue() {
        return argvalue;
    }

    public void setValue(T value) {
        this.argvalue = value;
    }
}
