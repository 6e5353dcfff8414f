package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * Stand-in internals: one form or entity read from metadata/&lt;id&gt;.json (format in DESIGN.md),
 * with the entity type built from it.
 */
public class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    private final JSONObject json;
    private final String id;
    private MainEntityType type;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public static boolean exists(String id) {
        return Meta.class.getResource("/metadata/" + id + ".json") != null;
    }

    public static Meta get(String id) {
        return CACHE.computeIfAbsent(id, k -> {
            try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + k + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for form or entity " + k);
                }
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new Meta(k, JSON.parseObject(text, Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Ids of every metadata file on the class path. */
    public static List<String> all() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        ids.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(ids);
    }

    public String getId() {
        return id;
    }

    public String getKind() {
        return json.getString("kind") == null ? "form" : json.getString("kind");
    }

    public String getName() {
        return json.getString("name") == null ? id : json.getString("name");
    }

    /** Whether the entity is stored: bills, base data and lists have a table. */
    public boolean isStored() {
        return !"form".equals(getKind()) || json.containsKey("table");
    }

    public String getTable() {
        return json.getString("table") == null ? "t_" + id : json.getString("table");
    }

    public boolean isTextPk() {
        return "text".equals(json.getString("pk"));
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    public Map<String, String> getControls() {
        return map(json.getJSONObject("controls"));
    }

    /** Operation key to "type" or "type:name". */
    public Map<String, String> getOperations() {
        return map(json.getJSONObject("operations"));
    }

    public JSONObject json() {
        return json;
    }

    private List<String> strings(String key) {
        List<String> list = new ArrayList<>();
        if (json.getJSONArray(key) != null) {
            json.getJSONArray(key).forEach(o -> list.add(o.toString()));
        }
        return list;
    }

    private static Map<String, String> map(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        if (o != null) {
            o.forEach((k, v) -> m.put(k, String.valueOf(v)));
        }
        return m;
    }

    public synchronized MainEntityType getType() {
        if (type == null) {
            MainEntityType t = "base".equals(getKind()) ? new kd.bos.entity.BasedataEntityType(id) : new MainEntityType(id);
            t.setAlias(getTable());
            t.setDisplayName(new LocaleString(getName()));
            DynamicProperty pk = isTextPk() ? new TextProp() : new LongProp();
            pk.setDefaultValue(json.containsKey("newpk") ? (Object) json.getLong("newpk") : isTextPk() ? null : (Object) 0L);
            build(t, pk, "fid", json);
            type = t;
        }
        return type;
    }

    private void build(DynamicObjectType t, DynamicProperty pk, String pkColumn, JSONObject def) {
        pk.setName("id");
        pk.setAlias(pkColumn);
        t.registerProperty(pk);
        if (t instanceof EntryType) {
            DynamicProperty seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias("fseq");
            t.registerProperty(seq);
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> {
                DynamicProperty f = field(k, v.toString());
                // an entry that isn't stored: its fields have an empty alias, as on the platform
                f.setAlias(unstored(def) ? "" : f.getAlias());
                t.registerProperty(f);
            });
        }
        JSONObject defaults = def.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((k, v) -> ((DynamicProperty) t.getProperty(k)).setDefaultValue(((DynamicProperty) t.getProperty(k)).convert(v)));
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((k, v) -> {
                JSONObject e = (JSONObject) v;
                EntryType et = t instanceof EntryType ? new kd.bos.entity.SubEntryType(k) : new EntryType(k);
                et.setAlias(e.getString("table") == null ? getTable() + "_" + k : e.getString("table"));
                if (unstored(e)) {
                    // an entry the form shows, or the plug-ins fill and store themselves: no table
                    et.setAlias(null);
                }
                et.setParent(t);
                build(et, new LongProp(), t instanceof EntryType ? "fdetailid" : "fentryid", e);
                EntryProp ep = new EntryProp();
                ep.setName(k);
                ep.setItemType(et);
                ep.setDisplayName(new LocaleString(k));
                t.registerProperty(ep);
            });
        }
    }

    private static boolean unstored(JSONObject entry) {
        return entry.getBooleanValue("virtual") || entry.getBooleanValue("dbIgnore") || Boolean.FALSE.equals(entry.getBoolean("stored"));
    }

    private static DynamicProperty field(String key, String spec) {
        String[] kv = spec.split(":", 2);
        DynamicProperty p;
        switch (kv[0]) {
            case "boolean": p = new BooleanProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "date": p = new DateTimeProp(); break;
            case "mtext": p = new MuliLangTextProp(); break;
            case "picture": p = new PictureProp(); break;
            case "combo":
                p = new ComboProp();
                if (kv.length > 1) {
                    for (String s : kv[1].split(",")) {
                        String[] valueName = s.split("=", 2);
                        ((ComboProp) p).getValues().add(valueName[0]);
                        if (valueName.length > 1) {
                            ((ComboProp) p).getNames().put(valueName[0], valueName[1]);
                        }
                    }
                }
                break;
            case "org": p = new OrgProp(); ((BasedataProp) p).setBaseEntityId("bos_org"); break;
            case "user": p = new UserProp(); ((BasedataProp) p).setBaseEntityId("bos_user"); break;
            case "basedata":
                p = new BasedataProp();
                ((BasedataProp) p).setBaseEntityId(kv[1].split(",")[0]);
                ((BasedataProp) p).setOtherEntityIds(java.util.Arrays.copyOfRange(kv[1].split(","), 1, kv[1].split(",").length));
                break;
            case "mulbasedata": p = new kd.bos.entity.property.MulBasedataProp(); ((kd.bos.entity.property.MulBasedataProp) p).setBaseEntityId(kv[1]); break;
            default: p = new TextProp();
        }
        p.setName(key);
        p.setAlias("f" + key);
        p.setTypeName(spec);
        p.setDisplayName(new LocaleString(key));
        return p;
    }
}
