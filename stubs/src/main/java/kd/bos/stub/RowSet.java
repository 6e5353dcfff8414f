package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in internals: a data set over the flat rows of a query. */
public class RowSet implements DataSet {
    private final DynamicObjectCollection rows;

    public RowSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<DynamicObject> it = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                DynamicObject o = it.next();
                return new Row() {
                    public Object get(String field) {
                        return o.get(field);
                    }

                    public String getString(String field) {
                        return o.getString(field);
                    }

                    public Integer getInteger(String field) {
                        return o.get(field) == null ? null : o.getInt(field);
                    }

                    public Long getLong(String field) {
                        return o.get(field) == null ? null : o.getLong(field);
                    }

                    public Boolean getBoolean(String field) {
                        return o.getBoolean(field);
                    }

                    public BigDecimal getBigDecimal(String field) {
                        return o.getBigDecimal(field);
                    }

                    public Date getDate(String field) {
                        return o.getDate(field);
                    }
                };
            }
        };
    }

    @Override
    public void close() {
    }
}
