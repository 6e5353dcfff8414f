package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资源检查工具类
 */
public class ResourceCheckUtils {
    private static long lastTagId;

    public static MainEntityType getMainEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /** The caption of a field of the entity (header or entry); the number itself when unknown. */
    public static String getFieldName(String entity, String field) {
        if (entity == null || entity.isEmpty() || field == null) {
            return field;
        }
        IDataEntityProperty p = getMainEntityType(entity).findProperty(field.startsWith(entity + ".") ? field.substring(entity.length() + 1) : field);
        return p == null || p.getDisplayName() == null ? field : p.getDisplayName().toString();
    }

    /** The fields of an entry of the entity, by name, in metadata order. */
    public static Map<String, IDataEntityProperty> getEntityEntryFields(String entity, String entryKey) {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        EntryType entry = (EntryType) getMainEntityType(entity).getAllEntities().get(entryKey);
        if (entry != null) {
            for (IDataEntityProperty p : entry.getProperties()) {
                if (p instanceof FieldProp) {
                    fields.put(p.getName(), p);
                }
            }
        }
        return fields;
    }

    /**
     * Filter conditions as the filter dialog returns them, a JSON list of {field, cp, value}, made
     * into QFilters on the entity.
     */
    public static List<QFilter> buildFilters(String filterJson) {
        List<QFilter> filters = new ArrayList<>();
        if (filterJson != null && !filterJson.trim().isEmpty()) {
            for (Object o : JSON.parseArray(filterJson)) {
                JSONObject c = (JSONObject) o;
                filters.add(new QFilter(c.getString("field"), c.getString("cp"), c.get("value")));
            }
        }
        return filters;
    }

    /** The readable text of a filter: each condition as "caption cp value", joined with "and". */
    public static String translateJsonString(String filterJson, String entity) {
        StringJoiner text = new StringJoiner(" and ");
        if (filterJson != null && !filterJson.trim().isEmpty()) {
            for (Object o : JSON.parseArray(filterJson)) {
                JSONObject c = (JSONObject) o;
                text.add(getFieldName(entity, c.getString("field")) + " " + c.getString("cp") + " " + c.get("value"));
            }
        }
        return text.toString();
    }

    /** Fields of the entity's header that can identify its records: the key and the long and base-data fields. */
    public static List<Map<String, Object>> buildEntryIdList(String entity) {
        List<Map<String, Object>> list = new ArrayList<>();
        MainEntityType type = getMainEntityType(entity);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey() || p instanceof LongProp || p instanceof BasedataProp) {
                Map<String, Object> m = new HashMap<>();
                m.put("fieldnumber", p.getName());
                m.put("fieldname", getFieldName(entity, p.getName()));
                list.add(m);
            }
        }
        return list.isEmpty() ? null : list;
    }

    /**
     * Numbers of the other configurations that already check the same entity, operation and
     * business result field as business-list checkpoints; "" when there are none.
     */
    public static String checkExistsIsDefault(Long id, String mainEntity, boolean isDefault, String bizResultField, String opNumber) {
        QFilter filter = new QFilter("mainentity", "=", mainEntity);
        filter.and(new QFilter("isdefault", "=", isDefault));
        filter.and(new QFilter("bizresultfieldnumber", "=", bizResultField));
        filter.and(new QFilter("opnumber", "=", opNumber));
        filter.and(new QFilter("id", "!=", id));
        StringJoiner numbers = new StringJoiner(",");
        for (DynamicObject o : BusinessDataServiceHelper.load("msplan_resourcecheck", "number", filter.toArray())) {
            numbers.add(o.getString("number"));
        }
        return numbers.toString();
    }

    public static void setDefaultValue(Object[] ids, boolean isDefault) {
        DynamicObject[] checks = BusinessDataServiceHelper.load("msplan_resourcecheck", "isdefault", new QFilter("id", "in", ids).toArray());
        for (DynamicObject check : checks) {
            check.set("isdefault", isDefault);
        }
        SaveServiceHelper.save(checks);
    }

    public static void updateResourceCheckJobId(Set<Long> ids, String jobId) {
        DynamicObject[] checks = BusinessDataServiceHelper.load("msplan_resourcecheck", "jobid", new QFilter("id", "in", ids).toArray());
        for (DynamicObject check : checks) {
            check.set("jobid", jobId);
        }
        SaveServiceHelper.save(checks);
    }

    /**
     * Stops the check's background job: true when a job was running and is now stopped; the
     * reason it could not be stopped goes into err.
     */
    public static Boolean disableSingleJob(DynamicObject check, StringBuilder err) {
        DynamicObject log = check.getDynamicObject("checklog");
        if (check.getString("jobid") == null || check.getString("jobid").isEmpty() || log == null
                || !"A".equals(log.getString("resourcecheckstatus"))) {
            err.append(String.format("%s: 未找到运行中的后台任务。", check.getString("number")));
            return false;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle("sch_task", "taskid",
                new QFilter[] {new QFilter("job", "=", check.getString("jobid")), new QFilter("status", "=", "BEGIN")});
        if (task != null) {
            new JobDispatcherProxy().stopTask(task.getString("taskid"));
        }
        check.set("jobid", "");
        SaveServiceHelper.save(new DynamicObject[] {check});
        return true;
    }

    /** A new tag that ties one run's logs and results together. */
    public static synchronized Long newTagId() {
        lastTagId = Math.max(lastTagId + 1, System.currentTimeMillis());
        return lastTagId;
    }

    /** The checks to run for the selected configurations: group configurations add their items. */
    public static Long buildResultData(Object[] rcIds, Set<Long> allOut, Map<Long, Set<Long>> srcMapOut) {
        for (DynamicObject check : BusinessDataServiceHelper.load("msplan_resourcecheck", "checkrange", new QFilter("id", "in", rcIds).toArray())) {
            allOut.add((Long) check.getPkValue());
            if ("B".equals(check.getString("checkrange"))) {
                for (DynamicObject row : check.getDynamicObjectCollection("groupcheckentry")) {
                    if (row.getDynamicObject("resourcecheckitem") != null) {
                        allOut.add((Long) row.getDynamicObject("resourcecheckitem").getPkValue());
                    }
                }
            }
        }
        return newTagId();
    }

    /** As above, each check limited to the chosen business records (srcMapOut: check id to record ids). */
    public static Long buildResultData(Set<Long> bizIds, Set<Long> rcIds, Set<Long> allOut, Map<Long, Set<Long>> srcMapOut) {
        Long tagId = buildResultData(rcIds.toArray(), allOut, srcMapOut);
        for (Long id : allOut) {
            srcMapOut.put(id, new HashSet<>(bizIds));
        }
        return tagId;
    }
}
