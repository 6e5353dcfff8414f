package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

/**
 * Stand-in for the platform's filter builder: turns a condition's rows into a QFilter on the entity
 * and into readable text (field caption, comparison, values). Rows without a comparison or with a
 * field the entity lacks are left out; "1" logic joins a row with or, any other with and.
 */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;
    private String filterString = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignore) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter(boolean ignore) {
        StringBuilder text = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            IDataEntityProperty p = type.findProperty(row.getFieldName());
            String cp = row.getCompareType();
            if (p == null || cp == null || !cp.matches("=|<>|>|>=|<|<=|like|in")) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            QFilter f = new QFilter(row.getFieldName(), cp, "in".equals(cp) ? values : values.isEmpty() ? null : values.get(0));
            boolean or = "1".equals(row.getLogic());
            qFilter = qFilter == null ? f : or ? qFilter.or(f) : qFilter.and(f);
            text.append(text.length() == 0 ? "" : or ? " OR " : " AND ").append(row.getLeftBracket())
                .append(p.getDisplayName()).append(' ').append(cp).append(' ').append(values.size() == 1 ? values.get(0) : values)
                .append(row.getRightBracket());
        }
        filterString = text.toString();
    }

    public String getFilterString() {
        return filterString;
    }

    /** The rows as one filter, or null when no row applies. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
