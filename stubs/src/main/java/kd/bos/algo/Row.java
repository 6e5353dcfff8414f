package kd.bos.algo;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface Row {
    Object get(String field);
}
