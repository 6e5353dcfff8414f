package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in internals: the platform's query service over the store. Filters are evaluated in Java;
 * dotted fields read through base data; fields of entries give one flat row per combination of their
 * rows (an empty entry gives nulls).
 */
public class Query {
    private final MainEntityType type;
    private final List<String> entries = new ArrayList<>();

    private Query(String entity) {
        this.type = Meta.get(entity).getType();
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return new Query(entity).run(select, filters, orderBy, top);
    }

    /** The loaded records that pass the filters, whole. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        Query q = new Query(entity);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : Store.get().loadAll(entity)) {
            if (q.matches(filters, o, new ArrayList<>())) {
                list.add(o);
            }
        }
        return list;
    }

    private DynamicObjectCollection run(String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String f : select.split(",")) {
            String[] nameAs = f.trim().split("\\s+(?:(?i:as)\\s+)?");
            if (nameAs[0].endsWith(".*")) {
                expand(nameAs[0].substring(0, nameAs[0].length() - 2)).forEach(path -> fields.add(new String[] {path, path}));
            } else if (!nameAs[0].isEmpty()) {
                fields.add(new String[] {nameAs[0].trim(), (nameAs.length > 1 ? nameAs[1] : nameAs[0]).trim()});
            }
        }
        for (String[] f : fields) {
            findEntry(f[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.properties().forEach(this::findEntry);
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String[] f : fields) {
            rowType.addProperty(f[1]);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject o : Store.get().loadAll(type.getName())) {
            List<List<DynamicObject>> combinations = new ArrayList<>();
            combinations.add(new ArrayList<>());
            for (String entry : entries) {
                List<DynamicObject> entryRows = new ArrayList<>(o.getDynamicObjectCollection(entry));
                if (entryRows.isEmpty()) {
                    entryRows.add(null);
                }
                List<List<DynamicObject>> joined = new ArrayList<>();
                for (List<DynamicObject> c : combinations) {
                    for (DynamicObject er : entryRows) {
                        List<DynamicObject> next = new ArrayList<>(c);
                        next.add(er);
                        joined.add(next);
                    }
                }
                combinations = joined;
            }
            for (List<DynamicObject> er : combinations) {
                if (matches(filters, o, er)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] f : fields) {
                        row.values().put(f[1], flat(resolve(f[0], o, er)));
                    }
                    rows.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.values().get(p[0]), b.values().get(p[0]));
                c = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            rows.sort(cmp);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(top > 0 && rows.size() > top ? rows.subList(0, top) : rows);
        return result;
    }

    private boolean matches(QFilter[] filters, DynamicObject o, List<DynamicObject> entryRows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> resolve(path, o, entryRows))) {
                    return false;
                }
            }
        }
        return true;
    }

    private void findEntry(String path) {
        String seg = path.split("\\.")[0];
        IDataEntityProperty p = type.getProperty(seg);
        String entry = p instanceof EntryProp ? seg : p == null ? entryOf(seg) : null;
        if (entry != null && !entries.contains(entry)) {
            entries.add(entry);
        }
    }

    /** The entry that holds the field (a joined one first), or null. */
    private String entryOf(String field) {
        for (String e : entries) {
            if (((EntryProp) type.getProperty(e)).getItemType().getProperty(field) != null) {
                return e;
            }
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof EntryProp && ((EntryProp) q).getItemType().getProperty(field) != null) {
                return q.getName();
            }
        }
        return null;
    }

    private Object resolve(String path, DynamicObject o, List<DynamicObject> entryRows) {
        String seg = path.split("\\.")[0];
        boolean isEntry = type.getProperty(seg) instanceof EntryProp;
        String entry = isEntry ? seg : type.getProperty(seg) == null ? entryOf(seg) : null;
        if (entry == null) {
            Object v = o.get(path);
            return v == null && o.values().get(path + "_id") != null ? o.values().get(path + "_id") : v;
        }
        int i = entries.indexOf(entry);
        DynamicObject entryRow = i < 0 || i >= entryRows.size() ? null : entryRows.get(i);
        if (entryRow == null) {
            return null;
        }
        if (!isEntry) {
            return entryRow.get(path);
        }
        return path.length() == seg.length() ? entryRow.getPkValue() : entryRow.get(path.substring(seg.length() + 1));
    }

    private static Object flat(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v;
    }

    /** "entry.*" or "field.*": every field of the entry or of the base data the path leads to. */
    private List<String> expand(String path) {
        DynamicObjectType t = type;
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = t.getProperty(seg);
            t = p instanceof EntryProp ? ((EntryProp) p).getItemType() : Meta.get(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId()).getType();
        }
        List<String> paths = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp)) {
                paths.add(path + "." + p.getName());
            }
        }
        return paths;
    }

}
