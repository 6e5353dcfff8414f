package kd.bos.entity.filter;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's filter builder: turns a FilterCondition on an entity into a QFilter
 * (rows joined with AND) and into the text shown to a user ("caption compare value").
 */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;
    private String desc = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        StringJoiner text = new StringJoiner(" AND ");
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            Object value = row.getValue().isEmpty() ? null : row.getValue().get(0).getValue();
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), value);
            filter = filter == null ? f : filter.and(f);
            IDataEntityProperty p = type.findProperty(row.getFieldName().split("\\.")[0]);
            String caption = p == null || p.getDisplayName() == null ? row.getFieldName() : p.getDisplayName().toString();
            text.add(caption + " " + row.getCompareType() + " " + value);
        }
        desc = text.toString();
    }

    public QFilter getQFilter() {
        return filter;
    }

    public String getFilterStringDesc() {
        return desc;
    }
}
