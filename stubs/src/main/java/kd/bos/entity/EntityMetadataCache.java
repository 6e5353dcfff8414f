package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Meta;

/** Stand-in for the platform's metadata cache: types built from the metadata JSON files. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.get(entityNumber).getType();
    }

    /** The operations of an entity: maps with "key", "type" and (when the file names it) "name". */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (Map.Entry<String, String> op : Meta.get(entityNumber).getOperations().entrySet()) {
            Map<String, Object> m = new HashMap<>();
            String[] typeAndName = op.getValue().split(":", 2);
            m.put("key", op.getKey());
            m.put("type", typeAndName[0]);
            if (typeAndName.length > 1) {
                Map<String, String> name = new HashMap<>();
                name.put(kd.bos.dataentity.entity.LocaleString.LANG, typeAndName[1]);
                m.put("name", name);
            }
            ops.add(m);
        }
        return ops;
    }
}
