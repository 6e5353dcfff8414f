/*
 * Executes resource checks and stores what they find. execChecks orders a run's checks so that
 * group configurations come after their items, then calls execCheck for each one. execCheck writes
 * a log and evaluates one configuration, either by SQL, by comparing entity records with their
 * check objects, or by summing its items. It saves a result record plus per-bill pass/fail
 * records. The ran map is shared across one execChecks call and carries each item's failure count
 * to the group that follows; -1 in it means the check failed to run.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.planworkbench.WorkBenchDetailServiceImpl.Formula;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查执行
 */
public class ExecUtils {
    /**
     * Written to a result row's checkresult. The business record row keeps the same split as A or
     * B.
     */
    public static final String PASS = "通过";
    public static final String FAIL = "不通过";

    /** Result fields filled by default from the checked record: its id (by the id tag), number and org. */
    public static Map<String, String> getDefFieldTransferMap(String mainEntity, String idSetTag) {
        // Keys are result row fields and values are the checked record's fields to read. For
        // example, a type with billno and org yields {bizbillid=id, bizbillno=billno, bizorg=org}.
        // billno wins over number when both exist.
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
     * Runs the checks of one run, each group after its items, whose business records it owns. Before
     * each check, stopped tells whether the run was stopped; once a check's log runs, progress gets
     * the run's percent and the check's number. Returns the items' failures and the checks that
     * failed to run.
     */
    public static int[] execChecks(Collection<Long> ids, Long tagId, Map<Long, Set<Long>> srcMap, BooleanSupplier stopped, BiConsumer<Integer, String> progress) {
        List<DynamicObject> checks = new ArrayList<>();
        for (Long id : ids) {
            DynamicObject check = BusinessDataServiceHelper.loadSingle(id, "msplan_resourcecheck");
            if (check != null) {
                checks.add(check);
            }
        }
        // Sorting by isGroup puts false before true, so item checks run first and groups last.
        // List.sort is stable, so checks keep their given order within each part.
        checks.sort(Comparator.comparing(ExecUtils::isGroup));
        // Maps an item's id to the first group in the run that lists it. That group becomes the
        // item's srcCheck, so all its items share the group's business records. An item in no
        // group uses itself as srcCheck, and so does a group.
        Map<Object, DynamicObject> groupOf = new HashMap<>();
        for (DynamicObject check : checks) {
            if (!isGroup(check)) {
                continue;
            }
            for (DynamicObject row : check.getDynamicObjectCollection("groupcheckentry")) {
                if (row.getDynamicObject("resourcecheckitem") != null) {
                    groupOf.putIfAbsent(row.getDynamicObject("resourcecheckitem").getPkValue(), check);
                }
            }
        }
        Map<Long, Integer> ran = new HashMap<>();
        int[] counts = new int[2];
        for (int i = 0; i < checks.size(); i++) {
            DynamicObject check = checks.get(i);
            // A stop skips every remaining check without writing a log for it, though the loop
            // still runs to its end.
            if (stopped.getAsBoolean()) {
                continue;
            }
            // This is the percent done before this check. With 3 checks, the second one (i = 1)
            // reports 33.
            int percent = 100 * i / checks.size();
            // srcMap is keyed by check id. A null map or a missing key gives null bizIds, which
            // means no id limit.
            int n = execCheck(check, tagId, srcMap == null ? null : srcMap.get((Long) check.getPkValue()),
                    groupOf.getOrDefault(check.getPkValue(), check), ran, () -> {
                        progress.accept(percent, check.getString("number"));
                        return !stopped.getAsBoolean();
                    });
            // Groups are left out of the counts because their failures are the sum of their items,
            // which are already counted. n = -1 adds one error and no failures.
            if (!isGroup(check)) {
                counts[0] += Math.max(n, 0);
                counts[1] += n < 0 ? 1 : 0;
            }
        }
        return counts;
    }

    private static boolean isGroup(DynamicObject check) {
        return "B".equals(check.getString("checkrange"));
    }

    /**
     * Runs one check: its log (status A, then B done or C failed), one result record with a row per
     * checked record (or per row the SQL returns), and the check's last result. bizIds limits the
     * records when not empty. Returns the number of failures, which ran keeps by check id. An entity
     * check also records each checked record's pass or fail under srcCheck, the configuration that
     * was run. A group configuration runs after its items: its result sums up the items in ran. Once
     * the log runs, goOn tells whether the check goes on: a check stopped there keeps the log its stop
     * left.
     */
    public static int execCheck(DynamicObject check, Long tagId, Set<Long> bizIds, DynamicObject srcCheck, Map<Long, Integer> ran, BooleanSupplier goOn) {
        // The log is saved and linked to the check before any work starts. This lets the stop task
        // find the running check's log through checklog.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msplan_resourcechecklog");
        log.set("number", check.getString("number") + "-" + tagId);
        log.set("resourcecheck", check);
        log.set("tagid", tagId);
        log.set("resourcecheckstatus", "A");
        log.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
        check.set("checklog", log);
        SaveServiceHelper.save(new DynamicObject[] {check});
        // A check stopped here returns 0 with no result, no entry in ran and no end time. Its log
        // stays as the stop task left it.
        if (!goOn.getAsBoolean()) {
            return 0;
        }
        DynamicObject resultEntity = check.getDynamicObject("resultentitynumber");
        // The configuration can name its own result entity, whose id is the entity number;
        // otherwise msplan_checkresult is used. The billno takes the form number-tag, for example
        // RC001-123.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject(resultEntity == null ? "msplan_checkresult" : (String) resultEntity.getPkValue());
        result.set("billno", check.getString("number") + "-" + tagId);
        result.set("resourcecheck", check);
        result.set("tagid", tagId);
        int failures = 0;
        // Filled only by checkByEntity and saved after the result. A later item of the same group
        // therefore loads the records saved here.
        List<DynamicObject> bizRecords = new ArrayList<>();
        try {
            if (isGroup(check)) {
                failures = checkGroup(check, result, ran, log);
            } else if ("B".equals(check.getString("checktype"))) {
                failures = checkBySql(check, result);
            } else if ("A".equals(check.getString("checktype"))) {
                failures = checkByEntity(check, result, bizIds, srcCheck, bizRecords);
            } else {
                throw new IllegalStateException(String.format("检查方式“%s”不支持后台执行。", check.getString("checktype")));
            }
            result.set("checkstatus", "C");
            result.set("datastatus", "B");
            SaveServiceHelper.save(new DynamicObject[] {result});
            SaveServiceHelper.save(bizRecords.toArray(new DynamicObject[0]));
            // A message already in the log, such as a group's failed items, ends the log as failed
            // even though the result is saved.
            log.set("resourcecheckstatus", log.getString("checkmsg") == null || log.getString("checkmsg").isEmpty() ? "B" : "C");
            log.set("checkresultid", result.getPkValue());
            check.set("lastcheckresultid", result.getPkValue());
            check.set("lastcheckresult", failures == 0 ? "检查通过。" : "异常数据：" + failures);
        } catch (RuntimeException e) {
            log.set("resourcecheckstatus", "C");
            log.set("checkmsg", e.getMessage());
            check.set("lastcheckresult", e.getMessage());
            failures = -1;
        }
        ran.put((Long) check.getPkValue(), failures);
        log.set("endtime", new Date());
        // jobid is cleared whether the check passed, found bad data or failed to run.
        check.set("jobid", "");
        SaveServiceHelper.save(new DynamicObject[] {log, check});
        return failures;
    }

    /** The rows the check's SQL returns, each as "column=value ...". */
    public static List<String> queryRows(String sql) {
        // Each row becomes one string: columns in order, labels lower-cased, values printed as
        // Java objects. A row with ID 7 and NAME null gives "id=7 name=null".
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

    /**
     * A group's result: a summary row for each of its items that ran in this run, their failures
     * summed. Items that failed to run are named in the log, which then ends failed.
     */
    private static int checkGroup(DynamicObject group, DynamicObject result, Map<Long, Integer> ran, DynamicObject log) {
        // Only items that ran in this run are summed. An item not in ran, or a row without an
        // item, adds neither failures nor a summary row. Items that failed to run add 0: items
        // with 2, -1 and 3 give 5, and the second item is named.
        int failures = 0;
        StringJoiner failed = new StringJoiner(",");
        for (DynamicObject row : group.getDynamicObjectCollection("groupcheckentry")) {
            DynamicObject item = row.getDynamicObject("resourcecheckitem");
            Integer n = item == null ? null : ran.get((Long) item.getPkValue());
            if (n != null) {
                result.getDynamicObjectCollection("sumentry").addNew().set("detialitem", item);
                failures += Math.max(n, 0);
                if (n < 0) {
                    failed.add(item.getString("number"));
                }
            }
        }
        if (failed.length() > 0) {
            log.set("checkmsg", String.format("检查项执行失败：%s", failed));
        }
        return failures;
    }

    /**
     * Every row the SQL returns is a failure that holds the row's text. So 5 rows mean 5 failures,
     * and an empty result means a pass.
     */
    private static int checkBySql(DynamicObject check, DynamicObject result) {
        List<String> rows = queryRows(check.getString("txtsql"));
        for (String row : rows) {
            DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
            entry.set("checkresult", FAIL);
            entry.set("checkmsg", row);
        }
        return rows.size();
    }

    /**
     * Checks the main records (mainentity, filter rows of type A, the ids handed in) against their
     * check objects: the srcentity records (filter rows of type B) whose field-match values equal
     * the main record's target fields. A main record passes when one of its check objects meets
     * every check-logic row; with none, the check object's fields read empty. Each main record's
     * business record of this run under srcCheck (one a bill, shared by a group's items) gets a row
     * with this check's pass (A) or fail (B).
     */
    private static int checkByEntity(DynamicObject check, DynamicObject result, Set<Long> bizIds, DynamicObject srcCheck, List<DynamicObject> bizRecords) {
        // Main records are narrowed by the type A filter rows and, when the set is given, by the
        // id set.
        String entity = entity(check, false);
        List<QFilter> filters = filters(check, "A");
        if (bizIds != null && !bizIds.isEmpty()) {
            filters.add(new QFilter("id", "in", bizIds));
        }
        // The check objects are loaded once for all main records. Without a srcentity there are
        // none, and every record is checked against null.
        DynamicObject[] srcRecords = entity(check, true) == null ? new DynamicObject[0]
                : loadFull(entity(check, true), filters(check, "B").toArray(new QFilter[0]));
        Map<String, String> defaults = getDefFieldTransferMap(entity, check.getString("idsetfieldtag"));
        Map<String, DynamicObject> bizByBill = new HashMap<>();
        // Business records already saved in this run for srcCheck are loaded first. This way the
        // items of one group add rows to one record per bill instead of creating a second one.
        QFilter bizFilter = new QFilter("tagid", "=", result.get("tagid")).and(new QFilter("srcresourcecheck", "=", srcCheck.getPkValue()));
        for (DynamicObject biz : loadFull("msplan_bizbillcheckresult", bizFilter.toArray())) {
            bizByBill.put(biz.getString("bizbillid"), biz);
        }
        int failures = 0;
        for (DynamicObject record : loadFull(entity, filters.toArray(new QFilter[0]))) {
            List<DynamicObject> objects = new ArrayList<>();
            for (DynamicObject src : srcRecords) {
                if (matches(check, record, src)) {
                    objects.add(src);
                }
            }
            // The first matching object's message is kept unless a later object passes. For
            // example, if s1 fails and s2 passes, src becomes s2 and the record passes. src is
            // what source-B result fields read.
            DynamicObject src = objects.isEmpty() ? null : objects.get(0);
            String msg = checkRecord(check, record, src);
            for (int i = 1; msg != null && i < objects.size(); i++) {
                if (checkRecord(check, record, objects.get(i)) == null) {
                    src = objects.get(i);
                    msg = null;
                }
            }
            DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
            defaults.forEach((to, from) -> entry.set(to, value(record.get(from))));
            for (DynamicObject f : check.getDynamicObjectCollection("resultfieldentry")) {
                String type = f.getString("resultconverttype");
                // Convert type 0 copies a field and needs a source field. Types 1 and 4 always
                // evaluate a formula. Other types are skipped, as are target fields the result row
                // does not have.
                if (("0".equals(type) ? !f.getString("resultsrcfieldflag").isEmpty() : "1".equals(type) || "4".equals(type))
                        && entry.getDynamicObjectType().getProperty(f.getString("resultfieldflag")) != null) {
                    entry.set(f.getString("resultfieldflag"), value(convert("B".equals(f.getString("resultsrcobj")) ? src : record, type,
                            f.getString("resultsrcfieldflag"), f.getString("resultcalculateexc"))));
                }
            }
            entry.set("checkresult", msg == null ? PASS : FAIL);
            entry.set("checkmsg", msg);
            failures += msg == null ? 0 : 1;
            // The key is the text of bizbillid as written by the defaults, which always set it.
            DynamicObject biz = bizByBill.get(entry.getString("bizbillid"));
            if (biz == null) {
                biz = BusinessDataServiceHelper.newDynamicObject("msplan_bizbillcheckresult");
                biz.set("tagid", result.get("tagid"));
                biz.set("bizentity", check.getDynamicObject("mainentity"));
                biz.set("srcresourcecheck", srcCheck);
                biz.set("bizbillid", entry.get("bizbillid"));
                biz.set("bizbillno", entry.get("bizbillno"));
                bizByBill.put(entry.getString("bizbillid"), biz);
            }
            DynamicObject bizRow = biz.getDynamicObjectCollection("entryentity").addNew();
            bizRow.set("entryresourcecheck", check);
            // A means this check passed on this bill, and B means it failed.
            bizRow.set("entrycheckresult", msg == null ? "A" : "B");
        }
        // The records are handed back rather than saved here, so execCheck saves them only after
        // the result has been saved.
        bizRecords.addAll(bizByBill.values());
        return failures;
    }

    /** The records of the entity that the filters select, with all their properties. */
    private static DynamicObject[] loadFull(String entity, QFilter[] filters) {
        // Loads in two steps: first the ids that match the filters, then those ids with the full
        // entity type so that every property can be read.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filters);
        Object[] pks = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            pks[i] = rows[i].getPkValue();
        }
        return BusinessDataServiceHelper.load(pks, ResourceCheckUtils.getMainEntityType(entity));
    }

    /** The entity of the check range (mainentity) or of the check object (srcentity); null when not set. */
    private static String entity(DynamicObject check, boolean src) {
        DynamicObject entity = check.getDynamicObject(src ? "srcentity" : "mainentity");
        return entity == null ? null : (String) entity.getPkValue();
    }

    private static List<QFilter> filters(DynamicObject check, String entityType) {
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject row : check.getDynamicObjectCollection("filterentry")) {
            // Entity type A rows filter the main records, and B rows filter the check objects.
            if (entityType.equals(row.getString("entitytype"))) {
                filters.addAll(ResourceCheckUtils.buildFilters(row.getString("filterrulevalue_tag")));
            }
        }
        return filters;
    }

    /** Whether the check object's value of every field-match row equals the main record's target field. */
    private static boolean matches(DynamicObject check, DynamicObject record, DynamicObject src) {
        // With no field-match rows, every check object matches every main record.
        for (DynamicObject row : check.getDynamicObjectCollection("fieldmatchentry")) {
            Object value = convert(src, row.getString("converttype"), row.getString("srcfieldnumber"), row.getString("calculateexc"));
            if (!compare(record.get(row.getString("targetfieldnumber")), "=", value)) {
                return false;
            }
        }
        return true;
    }

    /** A row's value from the record: its field (convert type 0) or its formula over the record's fields. */
    private static Object convert(DynamicObject record, String type, String field, String formula) {
        if (record == null) {
            return null;
        }
        // Formula variables read the record's fields. A referenced record is replaced by its
        // number, so the formula sees the number rather than the object.
        return "0".equals(type) ? record.get(field) : new Formula(formula, name -> {
            Object v = record.get(name);
            return v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v;
        }).value();
    }

    private static boolean compare(Object left, String cp, Object right) {
        // A QFilter on a placeholder property is tested with a getter that returns left for any
        // property. The operator and type handling therefore come from QFilter.
        return new QFilter("v", cp, right).test(p -> left);
    }

    private static Object value(Object v) {
        // Reference fields become their number, null stays null, and anything else becomes its
        // text. For example, 42 becomes "42".
        return v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v == null ? null : v.toString();
    }

    /**
     * The first check-logic rule that the main record and its check object break, or null when they
     * pass them all. Each side of a rule reads the main record (entity type A) or the check object (B).
     */
    private static String checkRecord(DynamicObject check, DynamicObject record, DynamicObject src) {
        // Rules are tried in order and the first broken one is returned, so later rules are not
        // checked.
        for (DynamicObject rule : check.getDynamicObjectCollection("checklogicentry")) {
            boolean leftSrc = "B".equals(rule.getString("entryleftentitytype"));
            boolean rightSrc = "B".equals(rule.getString("entryrightentitytype"));
            DynamicObject leftRecord = leftSrc ? src : record;
            String left = rule.getString("entryleftfieldnumber");
            if ("A".equals(rule.getString("entryfiltertype"))) {
                String cond = rule.getString("condition");
                String right = rule.getString("entryrightfieldnumber");
                DynamicObject rightRecord = rightSrc ? src : record;
                // Conditions G and H test one side only. A side that reads a missing check object
                // reads null.
                Object r = cond.matches("[GH]") || rightRecord == null ? null : rightRecord.get(right);
                // The condition letter picks the operator by position: D gives index 3, which is
                // >=. A letter outside A–H throws, and execCheck records that as a failed run.
                String cp = new String[] {"=", "<>", ">", ">=", "<", "<=", "is null", "is not null"}["ABCDEFGH".indexOf(cond)];
                if (!compare(leftRecord == null ? null : leftRecord.get(left), cp, r)) {
                    // The message names both fields by their display names, for example "Qty >=
                    // Stock". For G and H, the empty right side is trimmed away.
                    return String.format("%s %s %s", ResourceCheckUtils.getFieldName(entity(check, leftSrc), left), cp,
                            cond.matches("[GH]") ? "" : ResourceCheckUtils.getFieldName(entity(check, rightSrc), right)).trim();
                }
            } else {
                // A filter-type rule passes when the side's own record exists under the rule's
                // filters. Without a check object to read, the rule fails.
                List<QFilter> filters = ResourceCheckUtils.buildFilters(rule.getString("entryfiltervalue_tag"));
                if (leftRecord != null) {
                    filters.add(new QFilter("id", "=", leftRecord.getPkValue()));
                }
                if (leftRecord == null || !QueryServiceHelper.exists(entity(check, leftSrc), filters.toArray(new QFilter[0]))) {
                    return rule.getString("entryfilterrule");
                }
            }
        }
        return null;
    }
}
