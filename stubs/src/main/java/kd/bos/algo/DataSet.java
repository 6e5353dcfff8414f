package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's data set: written from the project's calls only. It holds the rows a
 * query read (field names lower-case as the query wrote them) and hands them out once, in order.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final Iterator<Map<String, Object>> rows;

    public DataSet(String[] fieldNames, List<Map<String, Object>> rows) {
        this.rowMeta = new RowMeta(fieldNames);
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
