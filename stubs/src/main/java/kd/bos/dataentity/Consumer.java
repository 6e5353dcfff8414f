package kd.bos.dataentity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface Consumer<T> {
    void accept(T t);
}
