package kd.bos.stub;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/** Stand-in internals: a data set over rows already read (column names in lower case). */
public class ListDataSet implements DataSet {
    private final Iterator<Map<String, Object>> rows;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.next();
        return field -> row.get(field.toLowerCase());
    }

    @Override
    public void close() {
    }
}
