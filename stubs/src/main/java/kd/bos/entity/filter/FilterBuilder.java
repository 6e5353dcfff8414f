package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.user.UserService;

/**
 * Stand-in for the platform's filter builder: written from the project's calls only. It renders a
 * filter condition as text: the field's caption, the compare type and the values of each row.
 */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private String filterString = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean lazy) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter(boolean lazy) {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            IDataEntityProperty p = type.findProperty(row.getFieldName().substring(row.getFieldName().lastIndexOf('.') + 1));
            List<String> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(String.valueOf(v.getValue())));
            sb.append(row.getLeftBracket()).append(p == null || p.getDisplayName() == null ? row.getFieldName() : p.getDisplayName())
                    .append(' ').append(row.getCompareType()).append(' ').append(String.join(",", values)).append(row.getRightBracket());
            if (i < rows.size() - 1) {
                sb.append("1".equals(row.getLogic()) ? " OR " : " AND ");
            }
        }
        filterString = sb.toString();
    }

    public String getFilterString() {
        return filterString;
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this(type, condition, false);
    }

    public void buildFilter() {
        buildFilter(false);
    }

    public String getFilterStringDesc() {
        return filterString;
    }

    /**
     * The rows as one filter on the entity (compare types =, <>, >, >=, <, <=, like, in; logic "1" joins
     * a row with or), or null when no row applies. Rows whose field the entity lacks are left out.
     */
    public kd.bos.orm.query.QFilter getQFilter() {
        kd.bos.orm.query.QFilter result = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType();
            if (type.findProperty(row.getFieldName()) == null || cp == null || !cp.matches("=|<>|>|>=|<|<=|like|in")) {
                continue;
            }
            java.util.List<Object> values = new java.util.ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            kd.bos.orm.query.QFilter f = new kd.bos.orm.query.QFilter(row.getFieldName(), cp, "in".equals(cp) ? values : values.isEmpty() ? null : values.get(0));
            result = result == null ? f : "1".equals(row.getLogic()) ? result.or(f) : result.and(f);
        }
        return result;
    }
}
