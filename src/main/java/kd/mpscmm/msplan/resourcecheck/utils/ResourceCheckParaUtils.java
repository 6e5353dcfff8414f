package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资源检查参数工具类
 */
public class ResourceCheckParaUtils {

    /** The property a dotted field path of the entity ends at, following entries and base-data fields. */
    public static IDataEntityProperty getIDataEntityProperty(String entity, String field) {
        if (entity == null || field == null) {
            return null;
        }
        String[] path = field.split("\\.");
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entity).findProperty(path[0]);
        for (int i = 1; i < path.length && (p instanceof BasedataProp || p instanceof EntryProp); i++) {
            IDataEntityProperty next = p instanceof EntryProp ? ((EntryProp) p).getItemType().getProperty(path[i])
                    : EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()).findProperty(path[i]);
            if (next == null) {
                break;
            }
            p = next;
        }
        return p;
    }

    /** The row type of a multi-select base-data value: the chosen record under "fbasedataid". */
    public static void registerProperties(DynamicObjectType rowType, String baseEntityId) {
        BasedataProp p = new BasedataProp();
        p.setName("fbasedataid");
        p.setBaseEntityId(baseEntityId);
        rowType.registerProperty(p);
    }

    /**
     * Ids of the main entity's records that match every parameter with a value: ids ("1,2") for
     * base data (A, H, U), combo values ",B,C," (B), a range "start-end" in ms for dates (C), text (D),
     * "true"/"false" (E).
     */
    public static Set<Long> getBizIds(List<Map<String, String>> params) {
        String entity = null;
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, String> param : params == null ? new ArrayList<Map<String, String>>() : params) {
            String value = param.get("value");
            if ("1".equals(param.get("pluginpara"))) {
                continue;
            }
            entity = param.get("entityNumber");
            if (value == null || value.isEmpty() || "[]".equals(value)) {
                continue;
            }
            String key = param.get("key");
            switch (String.valueOf(param.get("type"))) {
                case "A":
                case "H":
                case "U":
                    filters.add(new QFilter(key, "in", Arrays.stream(value.split(",")).map(Long::valueOf).collect(Collectors.toList())));
                    break;
                case "C":
                    String[] range = value.split("-");
                    filters.add(new QFilter(key, ">=", new Date(Long.parseLong(range[0]))));
                    if (range.length > 1 && !range[1].isEmpty()) {
                        filters.add(new QFilter(key, "<=", new Date(Long.parseLong(range[1]))));
                    }
                    break;
                case "E":
                    filters.add(new QFilter(key, "=", Boolean.valueOf(value)));
                    break;
                case "B":
                    filters.add(new QFilter(key, "in", Arrays.stream(value.split(",")).filter(v -> !v.isEmpty()).collect(Collectors.toList())));
                    break;
                default:
                    filters.add(new QFilter(key, "=", value));
            }
        }
        Set<Long> ids = new HashSet<>();
        if (entity != null) {
            QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).forEach(o -> ids.add(o.getLong("id")));
        }
        return ids;
    }

    /** Keeps the values entered for the plug-in parameters on the configuration's rows. */
    public static void saveParamsToResourceCheck(DynamicObject config, List<Map<String, String>> params) {
        if (config == null || params == null) {
            return;
        }
        for (DynamicObject row : config.getDynamicObjectCollection("plugincheckparaentry")) {
            for (Map<String, String> param : params) {
                if (row.getString("checkparafieldjavanumber").equals(param.get("key"))) {
                    row.set("checkparajavfieldvalue", param.get("value"));
                    row.set("checkparajavfieldvalue_tag", param.get("value"));
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {config});
    }
}
