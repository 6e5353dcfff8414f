package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Stand-in internals: the platform's store, one in-memory H2 database per JVM. Tables are made from
 * the metadata files; records are read and written whole (header and entry rows).
 */
public class Store {
    private static Store instance;

    private final Connection conn;
    private final AtomicLong ids = new AtomicLong(1000000);
    /**
     * Counts how deeply load calls nest on this thread. From the fourth nested level on, a row
     * gets only its primary key and no entry rows, so the nesting stops there.
     */
    private final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

    private Store() {
        try {
            conn = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;MODE=MSSQLServer", "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Store get() {
        if (instance == null) {
            instance = new Store();
            instance.init();
        }
        return instance;
    }

    /** Empties the store: every table is made anew (a fresh host for each test script). */
    public static synchronized void reset() {
        Store s = get();
        s.update("DROP ALL OBJECTS");
        // Ids restart at 1000000 after a reset, so the same order of saves gives the same ids in
        // every script.
        s.ids.set(1000000);
        s.init();
    }

    public Connection conn() {
        return conn;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    private void init() {
        runScript("/platform-schema.sql");
        for (String id : Meta.all()) {
            update("INSERT INTO T_META_ENTITYDESIGN (FID, FNUMBER, FPARENTID) VALUES (?, ?, ?)", id, id, Meta.get(id).json().getString("group"));
        }
        for (String id : Meta.all()) {
            Meta m = Meta.get(id);
            if (m.isStored()) {
                create(m.getType());
            }
        }
        if (Meta.exists("bos_formmeta")) {
            long formPk = 0;
            for (String id : Meta.all()) {
                DynamicObject o = new DynamicObject(Meta.get("bos_formmeta").getType());
                // Form rows are numbered 1, 2, 3… in the order of Meta.all(). These numbers do not
                // come from newId.
                o.setPkValue(++formPk);
                o.set("number", id);
                o.set("name", Meta.get(id).getName());
                String kind = Meta.get(id).getKind();
                o.set("modeltype", "base".equals(kind) ? "BaseFormModel" : "bill".equals(kind) ? "BillFormModel" : "DynamicFormModel");
                save(o);
            }
        }
        if (Meta.exists("bos_entityobject")) {
            for (String id : Meta.all()) {
                DynamicObject o = new DynamicObject(Meta.get("bos_entityobject").getType());
                o.set("id", id);
                o.set("number", id);
                o.set("name", Meta.get(id).getName());
                save(o);
            }
        }
    }

    private void create(DynamicObjectType t) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (");
        sql.append(t.getPrimaryKey().getAlias()).append(' ').append(columnType(t.getPrimaryKey())).append(" PRIMARY KEY");
        if (t.getParent() != null) {
            sql.append(", ").append(t.getParent().getPrimaryKey().getAlias()).append(" BIGINT");
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                if (((EntryProp) p).getItemType().getAlias() != null) {
                    create(((EntryProp) p).getItemType());
                }
            } else if (p != t.getPrimaryKey() && p.getAlias() != null) {
                sql.append(", ").append(p.getAlias()).append(' ').append(columnType(p));
            }
        }
        update(sql.append(')').toString());
    }

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            String target = ((BasedataProp) p).getBaseEntityId();
            return Meta.exists(target) && Meta.get(target).isTextPk() ? "VARCHAR(200)" : "BIGINT";
        }
        return p instanceof LongProp ? "BIGINT" : p instanceof IntegerProp ? "INT" : p instanceof DecimalProp ? "DECIMAL(38,10)"
                : p instanceof BooleanProp ? "CHAR(1)" : p instanceof DateTimeProp ? "TIMESTAMP" : "VARCHAR(4000)";
    }

    public synchronized void update(String sql, Object... params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toDb(params[i]));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static Object toDb(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            List<String> ids = new ArrayList<>();
            ((List<DynamicObject>) v).forEach(r -> ids.add(String.valueOf(r.get("fbasedataid_id"))));
            return String.join(",", ids);
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static Object fromDb(IDataEntityProperty p, Object v) {
        if (p instanceof BooleanProp) {
            return v != null && ("1".equals(v.toString()) || "TRUE".equalsIgnoreCase(v.toString()));
        }
        if (p instanceof MuliLangTextProp) {
            return v == null ? null : new LocaleString(v.toString());
        }
        if (p instanceof BasedataProp) {
            return v == null ? null : ((BasedataProp) p).convert(v);
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return v == null ? ((DynamicProperty) p).getDefaultValue() : ((DynamicProperty) p).convert(v);
    }

    /** Inserts or replaces the record and its entry rows; new records and rows get ids. */
    public synchronized void save(DynamicObject o) {
        MainEntityType t = (MainEntityType) o.getDynamicObjectType();
        Object pk = o.getPkValue();
        // A null pk or a numeric zero marks a new record. Any other pk is kept, even one that was
        // never stored.
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
            o.setPkValue(pk = newId());
        }
        if (t.getProperty("masterid") != null && o.getLong("masterid") == 0) {
            o.set("masterid", pk);
        }
        // Saving deletes the stored record with all its entry rows and then inserts everything
        // again. Entry rows no longer in the object are therefore gone afterwards.
        delete(t.getName(), pk);
        insert(t, o, null);
        o.setFromDatabase(true);
    }

    private void insert(DynamicObjectType t, DynamicObject o, Object parentPk) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(t.getPrimaryKey().getAlias());
        vals.add(o.getPkValue());
        if (t.getParent() != null) {
            cols.add(t.getParent().getPrimaryKey().getAlias());
            vals.add(parentPk);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p != t.getPrimaryKey() && !(p instanceof EntryProp) && p.getAlias() != null) {
                cols.add(p.getAlias());
                vals.add(o.values().get(p.getName()));
            }
        }
        String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
        update("INSERT INTO " + t.getAlias() + " (" + String.join(",", cols) + ") VALUES (" + marks + ")", vals.toArray());
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    Object rowPk = row.getPkValue();
                    // Entry row pks must be numeric here. A positive seq is kept; otherwise seq
                    // becomes the row's 1-based position, so two rows with seq 0 get 1 and 2.
                    if (rowPk == null || ((Number) rowPk).longValue() == 0) {
                        row.setPkValue(newId());
                    }
                    if (row.getInt("seq") <= 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    insert(row.getDynamicObjectType(), row, o.getPkValue());
                }
            }
        }
    }

    public synchronized void delete(String entity, Object pk) {
        MainEntityType t = Meta.get(entity).getType();
        deleteRows(t, t.getPrimaryKey().getAlias(), pk);
    }

    private void deleteRows(DynamicObjectType t, String column, Object key) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                DynamicObjectType et = ((EntryProp) p).getItemType();
                // Child rows are found through the parent's pk column and are deleted depth first,
                // before the parent row.
                for (Object childKey : column(et.getPrimaryKey().getAlias(), et.getAlias(), t.getPrimaryKey().getAlias(), key)) {
                    deleteRows(et, et.getPrimaryKey().getAlias(), childKey);
                }
            }
        }
        update("DELETE FROM " + t.getAlias() + " WHERE " + column + " = ?", key);
    }

    private List<Object> column(String col, String table, String where, Object key) {
        List<Object> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT " + col + " FROM " + table + " WHERE " + where + " = ?")) {
            ps.setObject(1, toDb(key));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The record with this pk (a String pk is turned into a Long unless the entity's pk is text), or null. */
    public synchronized DynamicObject loadSingle(String entity, Object pk) {
        MainEntityType t = Meta.get(entity).getType();
        // For an entity with a numeric pk, "42" becomes 42L. A string that is not a number throws
        // NumberFormatException.
        Object key = Meta.get(entity).isTextPk() || !(pk instanceof String) ? pk : Long.valueOf((String) pk);
        List<DynamicObject> list = load(t, t.getPrimaryKey().getAlias() + " = ?", key);
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized List<DynamicObject> loadAll(String entity) {
        return load(Meta.get(entity).getType(), "1 = 1");
    }

    private List<DynamicObject> load(DynamicObjectType t, String where, Object... params) {
        List<DynamicObject> list = new ArrayList<>();
        int level = depth.get();
        depth.set(level + 1);
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + t.getAlias() + " WHERE " + where
                + (t.getProperty("seq") != null ? " ORDER BY fseq" : " ORDER BY " + t.getPrimaryKey().getAlias()))) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toDb(params[i]));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    for (IDataEntityProperty p : t.getProperties()) {
                        if (p instanceof EntryProp) {
                            continue;
                        }
                        if (p.getAlias() != null && (level < 4 || p == t.getPrimaryKey())) {
                            o.values().put(p.getName(), p == t.getPrimaryKey() ? rs.getObject(p.getAlias()) : fromDb(p, rs.getObject(p.getAlias())));
                            if (p instanceof BasedataProp && o.values().get(p.getName()) == null && rs.getObject(p.getAlias()) != null) {
                                // a reference to a deleted record: the column keeps its id, as filters and NAME_id read it
                                o.values().put(p.getName() + "_id", rs.getObject(p.getAlias()));
                            }
                        }
                    }
                    // Numeric pks are turned into Long, whatever number type H2 returned.
                    if (o.getPkValue() instanceof Number) {
                        o.setPkValue(((Number) o.getPkValue()).longValue());
                    }
                    o.setFromDatabase(true);
                    list.add(o);
                }
            }
            for (DynamicObject o : list) {
                for (IDataEntityProperty p : t.getProperties()) {
                    if (p instanceof EntryProp && level < 4 && ((EntryProp) p).getItemType().getAlias() != null) {
                        DynamicObjectType et = ((EntryProp) p).getItemType();
                        DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                        rows.addAll(load(et, t.getPrimaryKey().getAlias() + " = ?", o.getPkValue()));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            depth.set(level);
        }
        return list;
    }

    /** Runs the statements of a schema file on the class path, when there is one. */
    private void runScript(String resource) {
        try (java.io.InputStream in = Store.class.getResourceAsStream(resource)) {
            if (in != null) {
                // Lines that start with -- are removed, and the rest of the script is split at
                // every semicolon into single statements.
                for (String sql : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                    if (!sql.isBlank()) {
                        update(sql.trim());
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
