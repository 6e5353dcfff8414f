package kd.mpscmm.msplan.mservice.service.planworkbench;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.enums.KeyIndicatorTypeEnum;
import kd.mpscmm.common.enums.PlanPeriodEnum;
import kd.mpscmm.common.enums.PlanPeriodShowTypeEnum;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.NewPlanOrder;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.common.planscheme.model.UpdateDetail;
import kd.mpscmm.common.util.DateUtil;
import kd.mpscmm.msplan.mservice.planworkbench.api.WorkbenchDetailService;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 计划工作台明细服务。
 * <p>
 * 计划方案（msplan_planscheme）给出维度（分录 entryentitydim 的 planname，即计划模板 msplan_plantemplate 的基础资料字段）
 * 与关键数字（分录 entryentitydkdt）；大纲周期（msplan_outlookperiod）的各行从查询日期起依次展开为期间，
 * 按一期总量展示的行合为一列。系统取数的关键数字按其数据源取数，数量按日期落入期间汇总；
 * 系统计算的关键数字按公式（以关键数字编码为变量，支持 + - * / 与括号）逐期间计算；外部录入的关键数字为 0。
 */
public class WorkBenchDetailServiceImpl implements WorkbenchDetailService {
    private static final String SEP = "\u0001";
    private static final String PERIOD_KEY_PREFIX = "p";

    @Override
    public Map<String, Object> getDetailsByPlanPeriod(String schemeNumber, long outlookId, Date date,
            Function<Keyindicator, QFilter> filter) {
        DynamicObject scheme = loadScheme(schemeNumber);
        DynamicObject outlook = BusinessDataServiceHelper.loadSingle(outlookId, "msplan_outlookperiod");
        if (scheme == null || outlook == null) {
            return fail(ResManager.loadKDString("计划方案或大纲周期不存在。", "WorkBenchDetailServiceImpl_0", "mpscmm-msplan-mservice"));
        }
        List<PlanPeriod> periods = buildPeriods(outlook, date);
        List<String> dims = getDims(scheme);
        List<DynamicObject> indicators = getIndicators(scheme);

        List<Map<String, Object>> columns = new ArrayList<>();
        Map<String, BasedataProp> templateFields = new HashMap<>();
        EntityMetadataCache.getDataEntityType("msplan_plantemplate").getProperties().forEach(p -> {
            if (p instanceof BasedataProp) {
                templateFields.put(p.getName(), (BasedataProp) p);
            }
        });
        for (String dim : dims) {
            BasedataProp prop = templateFields.get(dim);
            Map<String, Object> col = column("dim", dim, prop == null ? dim : prop.getDisplayName().toString());
            col.put("fieldType", "basedata");
            col.put("entityKey", prop == null ? null : prop.getBaseEntityId());
            col.put("dimDisplayProp", "number");
            columns.add(col);
        }
        columns.add(column("keyindicator", "keyindicator", ResManager.loadKDString("关键数字", "WorkBenchDetailServiceImpl_1", "mpscmm-msplan-mservice")));
        for (int i = 0; i < periods.size(); i++) {
            PlanPeriod period = periods.get(i);
            Map<String, Object> col = column("period", PERIOD_KEY_PREFIX + (i + 1), period.getName());
            col.put("periodType", period.getPeriodType());
            col.put("showType", period.getShowType());
            col.put("periodComplete", period.isComplete());
            col.put("periodStart", period.getStart());
            col.put("periodEnd", period.getEnd());
            columns.add(col);
        }

        Map<String, Map<String, BigDecimal[]>> table = fetch(dims, indicators, periods, filter, null);
        calcFormulas(table, indicators, periods.size());
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Map<String, BigDecimal[]>> dimEntry : table.entrySet()) {
            for (DynamicObject indicator : indicators) {
                List<Object> row = new ArrayList<>();
                for (String id : dimEntry.getKey().split(SEP, -1)) {
                    row.add(Long.valueOf(id));
                }
                row.add(indicator.getPkValue());
                row.addAll(Arrays.asList(dimEntry.getValue().get(indicator.getString("number"))));
                values.add(row.toArray());
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", true);
        result.put("planPeriods", new ArrayList<>(periods));
        result.put("columns", columns);
        result.put("values", values.toArray());
        return result;
    }

    @Override
    public Map<String, Object> refreshFormulas(String schemeNumber, List<PlanPeriod> planPeriods,
            Map<Long, UpdateDetail> modifiedDetails, List<NewPlanOrder> newPlanOrders, Set<String> affectedDimKeys,
            Function<Keyindicator, QFilter> filter) {
        DynamicObject scheme = loadScheme(schemeNumber);
        if (scheme == null) {
            return fail(ResManager.loadKDString("计划方案或大纲周期不存在。", "WorkBenchDetailServiceImpl_0", "mpscmm-msplan-mservice"));
        }
        List<DynamicObject> indicators = getIndicators(scheme);
        Map<String, Map<String, BigDecimal[]>> table = fetch(getDims(scheme), indicators, planPeriods, filter, affectedDimKeys);
        for (String dimKey : affectedDimKeys) {
            fillIndicators(table.computeIfAbsent(dimKey, k -> new HashMap<>()), indicators, planPeriods.size());
        }
        for (UpdateDetail detail : modifiedDetails.values()) {
            add(table, detail.getDimKey(), detail.getIndicatorNumber(), planPeriods, detail.getDate(),
                    detail.getNewQty().subtract(detail.getOriginalQty()));
        }
        for (NewPlanOrder order : newPlanOrders) {
            add(table, order.getDimKey(), order.getIndicatorNumber(), planPeriods, order.getDate(), order.getQty());
        }
        calcFormulas(table, indicators, planPeriods.size());
        List<Map<String, Object>> rowUpdates = new ArrayList<>();
        for (String dimKey : affectedDimKeys) {
            for (DynamicObject indicator : indicators) {
                if (!KeyIndicatorTypeEnum.SYS_CALC.getValue().equals(indicator.getString("type"))) {
                    continue;
                }
                BigDecimal[] qtys = table.get(dimKey).get(indicator.getString("number"));
                Map<String, BigDecimal> cols = new HashMap<>(qtys.length);
                for (int i = 0; i < qtys.length; i++) {
                    cols.put(PERIOD_KEY_PREFIX + (i + 1), qtys[i]);
                }
                Map<String, Object> rowUpdate = new HashMap<>(4);
                rowUpdate.put("dimKey", dimKey);
                rowUpdate.put("indicatorNumber", indicator.getString("number"));
                rowUpdate.put("cols", cols);
                rowUpdates.add(rowUpdate);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        result.put("rowUpdates", rowUpdates);
        return result;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    private static Map<String, Object> column(String colType, String fieldKey, String fieldName) {
        Map<String, Object> col = new HashMap<>(16);
        col.put("colType", colType);
        col.put("fieldKey", fieldKey);
        col.put("fieldName", fieldName);
        return col;
    }

    private static DynamicObject loadScheme(String schemeNumber) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("msplan_planscheme", "id",
                new QFilter("number", "=", schemeNumber).toArray());
        return scheme == null ? null : BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "msplan_planscheme");
    }

    private static List<String> getDims(DynamicObject scheme) {
        List<String> dims = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentitydim")) {
            dims.add(row.getString("planname"));
        }
        return dims;
    }

    private static List<DynamicObject> getIndicators(DynamicObject scheme) {
        List<DynamicObject> indicators = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentitydkdt")) {
            if (row.getDynamicObject("keyindicator") != null) {
                indicators.add(row.getDynamicObject("keyindicator"));
            }
        }
        return indicators;
    }

    /**
     * 大纲周期各行从查询日期起依次展开：日为一天，周到周日止，月、季、年到其末日止；首期不从其首日开始时为不完整期间。
     */
    private static List<PlanPeriod> buildPeriods(DynamicObject outlook, Date date) {
        List<PlanPeriod> periods = new ArrayList<>();
        Calendar cursor = Calendar.getInstance();
        cursor.setTime(DateUtil.truncateToDay(date));
        for (DynamicObject row : outlook.getDynamicObjectCollection("entryentityds")) {
            String periodType = row.getString("periodtype");
            List<PlanPeriod> rowPeriods = new ArrayList<>();
            for (int i = 0; i < row.getInt("periodcount"); i++) {
                PlanPeriod period = new PlanPeriod();
                period.setPeriodType(periodType);
                period.setShowType(PlanPeriodShowTypeEnum.BY_PERIOD.getValue());
                period.setStart(cursor.getTime());
                Calendar end = (Calendar) cursor.clone();
                int months = PlanPeriodEnum.MONTH.getValue().equals(periodType) ? 1 : PlanPeriodEnum.QUARTER.getValue().equals(periodType) ? 3
                        : PlanPeriodEnum.YEAR.getValue().equals(periodType) ? 12 : 0;
                if (months > 0) {
                    period.setComplete(end.get(Calendar.DAY_OF_MONTH) == 1 && end.get(Calendar.MONTH) % months == 0);
                    end.set(Calendar.DAY_OF_MONTH, 1);
                    end.add(Calendar.MONTH, months - 1 - end.get(Calendar.MONTH) % months);
                    end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                    period.setName(new SimpleDateFormat(months == 12 ? "yyyy" : "yyyy-MM").format(cursor.getTime()));
                } else if (PlanPeriodEnum.WEEK.getValue().equals(periodType) || PlanPeriodEnum.PLAN_WEEK.getValue().equals(periodType)) {
                    period.setComplete(end.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY);
                    while (end.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                        end.add(Calendar.DATE, 1);
                    }
                    period.setName(new SimpleDateFormat("yyyy-MM-dd").format(cursor.getTime()) + ResManager.loadKDString("周", "WorkBenchDetailServiceImpl_2", "mpscmm-msplan-mservice"));
                } else {
                    period.setComplete(true);
                    period.setName(new SimpleDateFormat("yyyy-MM-dd").format(cursor.getTime()));
                }
                cursor.setTime(end.getTime());
                cursor.add(Calendar.DATE, 1);
                end.add(Calendar.SECOND, 86399);
                period.setEnd(end.getTime());
                rowPeriods.add(period);
            }
            if (PlanPeriodShowTypeEnum.BY_TOTAL.getValue().equals(row.getString("showtype")) && !rowPeriods.isEmpty()) {
                PlanPeriod total = new PlanPeriod();
                PlanPeriod first = rowPeriods.get(0);
                PlanPeriod last = rowPeriods.get(rowPeriods.size() - 1);
                total.setName(first.getName() + "~" + last.getName());
                total.setPeriodType(periodType);
                total.setShowType(PlanPeriodShowTypeEnum.BY_TOTAL.getValue());
                total.setStart(first.getStart());
                total.setEnd(last.getEnd());
                total.setComplete(rowPeriods.stream().allMatch(PlanPeriod::isComplete));
                periods.add(total);
            } else {
                periods.addAll(rowPeriods);
            }
        }
        return periods;
    }

    /**
     * 系统取数的关键数字按数据源取数：维度键为各维度 id 以 \u0001 连接，数量按日期落入的期间汇总。
     */
    private static Map<String, Map<String, BigDecimal[]>> fetch(List<String> dims, List<DynamicObject> indicators,
            List<PlanPeriod> periods, Function<Keyindicator, QFilter> filter, Set<String> onlyDimKeys) {
        Map<String, Map<String, BigDecimal[]>> table = new TreeMap<>();
        for (DynamicObject indicator : indicators) {
            if (!KeyIndicatorTypeEnum.SYS_FETCH.getValue().equals(indicator.getString("type"))) {
                continue;
            }
            Keyindicator keyindicator = new Keyindicator();
            keyindicator.setId(indicator.getLong("id"));
            keyindicator.setNumber(indicator.getString("number"));
            keyindicator.setName(indicator.getString("name"));
            keyindicator.setType(indicator.getString("type"));
            keyindicator.setEditable(indicator.getBoolean("editable"));
            QFilter extraFilter = filter == null ? null : filter.apply(keyindicator);
            for (DynamicObject config : QueryServiceHelper.query("mrp_resource_dataconfig", "id",
                    new QFilter("cgnumber", "=", indicator.getPkValue()).toArray())) {
                try (DataSet dataSet = DataSourceFetchDataUtil.getDataSetByModel(config.getLong("id"), null, extraFilter)) {
                    RowMeta rowMeta = dataSet.getRowMeta();
                    for (Row row : dataSet) {
                        List<String> ids = new ArrayList<>(dims.size());
                        for (String dim : dims) {
                            Long id = rowMeta.getFieldIndex(dim, false) < 0 ? null : row.getLong(dim);
                            ids.add(String.valueOf(id == null ? 0L : id));
                        }
                        String dimKey = String.join(SEP, ids);
                        if (onlyDimKeys != null && !onlyDimKeys.contains(dimKey)) {
                            continue;
                        }
                        fillIndicators(table.computeIfAbsent(dimKey, k -> new HashMap<>()), indicators, periods.size());
                        add(table, dimKey, indicator.getString("number"), periods, row.getDate("datetime"), row.getBigDecimal("qty"));
                    }
                }
            }
        }
        return table;
    }

    private static void fillIndicators(Map<String, BigDecimal[]> row, List<DynamicObject> indicators, int periodCount) {
        for (DynamicObject indicator : indicators) {
            row.computeIfAbsent(indicator.getString("number"), k -> {
                BigDecimal[] qtys = new BigDecimal[periodCount];
                Arrays.fill(qtys, BigDecimal.ZERO);
                return qtys;
            });
        }
    }

    private static void add(Map<String, Map<String, BigDecimal[]>> table, String dimKey, String indicatorNumber,
            List<PlanPeriod> periods, Date date, BigDecimal qty) {
        Map<String, BigDecimal[]> row = table.get(dimKey);
        BigDecimal[] qtys = row == null ? null : row.get(indicatorNumber);
        if (qtys == null || date == null || qty == null) {
            return;
        }
        for (int i = 0; i < periods.size(); i++) {
            if (!date.before(periods.get(i).getStart()) && !date.after(periods.get(i).getEnd())) {
                qtys[i] = qtys[i].add(qty);
            }
        }
    }

    private static void calcFormulas(Map<String, Map<String, BigDecimal[]>> table, List<DynamicObject> indicators, int periodCount) {
        for (Map<String, BigDecimal[]> row : table.values()) {
            for (int pass = 0; pass < indicators.size(); pass++) {
                for (DynamicObject indicator : indicators) {
                    if (!KeyIndicatorTypeEnum.SYS_CALC.getValue().equals(indicator.getString("type"))) {
                        continue;
                    }
                    BigDecimal[] qtys = row.get(indicator.getString("number"));
                    for (int i = 0; i < periodCount; i++) {
                        int period = i;
                        qtys[i] = (BigDecimal) new Formula(indicator.getString("formula"), name -> {
                            BigDecimal[] operand = row.get(name);
                            return operand == null ? BigDecimal.ZERO : operand[period];
                        }).value();
                    }
                }
            }
        }
    }

    /**
     * 公式：数字、关键数字编码或字段、+ - * /、括号；除以 0 得 0。"+" joins text where either side is
     * text (not a number). The resource check's formula fields use it too.
     */
    public static class Formula {
        private final String text;
        private final Function<String, ?> variables;
        private int pos;

        public Formula(String text, Function<String, ?> variables) {
            this.text = text == null ? "" : text;
            this.variables = variables;
        }

        public Object value() {
            return text.isBlank() ? BigDecimal.ZERO : sum();
        }

        private Object sum() {
            Object v = product();
            while (peek() == '+' || peek() == '-') {
                boolean plus = text.charAt(pos++) == '+';
                Object r = product();
                if (plus && (isText(v) || isText(r))) {
                    v = (v == null ? "" : v.toString()) + (r == null ? "" : r.toString());
                } else {
                    v = plus ? number(v).add(number(r)) : number(v).subtract(number(r));
                }
            }
            return v;
        }

        private Object product() {
            Object v = factor();
            while (peek() == '*' || peek() == '/') {
                if (text.charAt(pos++) == '*') {
                    v = number(v).multiply(number(factor()));
                } else {
                    BigDecimal d = number(factor());
                    v = d.signum() == 0 ? BigDecimal.ZERO : number(v).divide(d, 6, RoundingMode.HALF_UP).stripTrailingZeros();
                }
            }
            return v;
        }

        private Object factor() {
            char c = peek();
            if (c == '(') {
                pos++;
                Object v = sum();
                peek();
                pos++;
                return v;
            }
            if (c == '-') {
                pos++;
                return number(factor()).negate();
            }
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.isEmpty()) {
                throw new IllegalArgumentException("公式错误：" + text);
            }
            Object v = Character.isDigit(token.charAt(0)) ? new BigDecimal(token) : variables.apply(token);
            return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
        }

        private static boolean isText(Object v) {
            return v != null && !(v instanceof BigDecimal);
        }

        private static BigDecimal number(Object v) {
            return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        }

        private char peek() {
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : 0;
        }
    }
}
