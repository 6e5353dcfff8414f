package kd.bos.algo;

import java.util.Iterator;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface DataSet extends Iterator<Row>, AutoCloseable {
    @Override
    void close();
}
