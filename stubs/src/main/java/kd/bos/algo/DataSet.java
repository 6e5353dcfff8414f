package kd.bos.algo;

import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** The rows for which the expression holds; names in it that are keys of params stand for their values. */
    DataSet filter(String expression, Map<String, Object> params);

    @Override
    void close();
}
