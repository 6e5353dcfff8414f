package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查执行
 */
public class ExecUtils {
    public static final String PASS = "通过";
    public static final String FAIL = "不通过";

    /** Result fields filled by default from the checked record: its id (by the id tag), number and org. */
    public static Map<String, String> getDefFieldTransferMap(String mainEntity, String idSetTag) {
        Map<String, String> map = new HashMap<>();
        MainEntityType type = ResourceCheckUtils.getMainEntityType(mainEntity);
        map.put("bizbillid", idSetTag == null || idSetTag.isEmpty() ? "id" : idSetTag);
        for (String number : new String[] {"billno", "number"}) {
            if (type.getProperty(number) != null) {
                map.put("bizbillno", number);
                break;
            }
        }
        if (type.getProperty("org") != null) {
            map.put("bizorg", "org");
        }
        return map;
    }

    /**
     * Runs one check: its log (status A, then B done or C failed), one result record with a row per
     * checked record (or per row the SQL returns), and the check's last result. bizIds limits the
     * records when not empty. Returns the number of failures. A group configuration only names its
     * items, which run on their own.
     */
    public static int execCheck(DynamicObject check, Long tagId, Set<Long> bizIds) {
        if ("B".equals(check.getString("checkrange"))) {
            return 0;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msplan_resourcechecklog");
        log.set("number", check.getString("number") + "-" + tagId);
        log.set("resourcecheck", check);
        log.set("tagid", tagId);
        log.set("resourcecheckstatus", "A");
        log.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
        check.set("checklog", log);
        DynamicObject resultEntity = check.getDynamicObject("resultentitynumber");
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(resultEntity == null ? "msplan_checkresult" : (String) resultEntity.getPkValue());
        result.set("billno", check.getString("number") + "-" + tagId);
        result.set("resourcecheck", check);
        result.set("tagid", tagId);
        int failures = 0;
        try {
            if ("B".equals(check.getString("checktype"))) {
                failures = checkBySql(check, result);
            } else if ("A".equals(check.getString("checktype"))) {
                failures = checkByEntity(check, result, bizIds);
            } else {
                throw new IllegalStateException(String.format("检查方式“%s”不支持后台执行。", check.getString("checktype")));
            }
            result.set("checkstatus", "C");
            result.set("datastatus", "B");
            SaveServiceHelper.save(new DynamicObject[] {result});
            log.set("resourcecheckstatus", "B");
            log.set("checkresultid", result.getPkValue());
            check.set("lastcheckresultid", result.getPkValue());
            check.set("lastcheckresult", failures == 0 ? "检查通过。" : "异常数据：" + failures);
        } catch (RuntimeException e) {
            log.set("resourcecheckstatus", "C");
            log.set("checkmsg", e.getMessage());
            check.set("lastcheckresult", e.getMessage());
            failures = -1;
        }
        log.set("endtime", new Date());
        check.set("jobid", "");
        SaveServiceHelper.save(new DynamicObject[] {log, check});
        return failures;
    }

    /** The rows the check's SQL returns, each as "column=value ...". */
    public static List<String> queryRows(String sql) {
        return DB.query(DBRoute.of("msplan"), sql, null, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? " " : "").append(rs.getMetaData().getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                }
                list.add(sb.toString());
            }
            return list;
        });
    }

    private static int checkBySql(DynamicObject check, DynamicObject result) {
        List<String> rows = queryRows(check.getString("txtsql"));
        for (String row : rows) {
            DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
            entry.set("checkresult", FAIL);
            entry.set("checkmsg", row);
        }
        return rows.size();
    }

    private static int checkByEntity(DynamicObject check, DynamicObject result, Set<Long> bizIds) {
        String entity = (String) check.getDynamicObject("mainentity").getPkValue();
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject row : check.getDynamicObjectCollection("filterentry")) {
            if ("A".equals(row.getString("entitytype"))) {
                filters.addAll(ResourceCheckUtils.buildFilters(row.getString("filterrulevalue_tag")));
            }
        }
        if (bizIds != null && !bizIds.isEmpty()) {
            filters.add(new QFilter("id", "in", bizIds));
        }
        Map<String, String> defaults = getDefFieldTransferMap(entity, check.getString("idsetfieldtag"));
        int failures = 0;
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]))) {
            String msg = checkRecord(check, entity, record);
            DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
            defaults.forEach((to, from) -> entry.set(to, value(record.get(from))));
            for (DynamicObject f : check.getDynamicObjectCollection("resultfieldentry")) {
                if ("0".equals(f.getString("resultconverttype")) && !f.getString("resultsrcfieldflag").isEmpty()
                        && entry.getDynamicObjectType().getProperty(f.getString("resultfieldflag")) != null) {
                    entry.set(f.getString("resultfieldflag"), value(record.get(f.getString("resultsrcfieldflag"))));
                }
            }
            entry.set("checkresult", msg == null ? PASS : FAIL);
            entry.set("checkmsg", msg);
            failures += msg == null ? 0 : 1;
        }
        return failures;
    }

    private static Object value(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v == null ? null : v.toString();
    }

    /** The first check-logic rule the record breaks, or null when it passes them all. */
    private static String checkRecord(DynamicObject check, String entity, DynamicObject record) {
        for (DynamicObject rule : check.getDynamicObjectCollection("checklogicentry")) {
            String left = rule.getString("entryleftfieldnumber");
            if ("A".equals(rule.getString("entryfiltertype"))) {
                Object l = record.get(left);
                String cond = rule.getString("condition");
                Object r = cond.matches("[GH]") ? null : record.get(rule.getString("entryrightfieldnumber"));
                String cp = new String[] {"=", "<>", ">", ">=", "<", "<=", "is null", "is not null"}["ABCDEFGH".indexOf(cond)];
                if (!new QFilter("v", cp, r).test(p -> l)) {
                    return String.format("%s %s %s", ResourceCheckUtils.getFieldName(entity, left), cp,
                            cond.matches("[GH]") ? "" : ResourceCheckUtils.getFieldName(entity, rule.getString("entryrightfieldnumber"))).trim();
                }
            } else {
                List<QFilter> filters = ResourceCheckUtils.buildFilters(rule.getString("entryfiltervalue_tag"));
                filters.add(new QFilter("id", "=", record.getPkValue()));
                if (!QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]))) {
                    return rule.getString("entryfilterrule");
                }
            }
        }
        return null;
    }
}
