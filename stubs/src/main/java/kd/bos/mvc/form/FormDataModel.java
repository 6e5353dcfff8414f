package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's form data model: one DynamicObject of the form's entity type. setValue
 * outside beginInit/endInit fires propertyChanged on the view's plug-ins before it returns.
 */
public class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {
    private MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private int initDepth;
    private boolean initialized;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = type.createInstance();
    }

    public void load(Object pk) {
        DynamicObject o = Store.get().loadSingle(type.getName(), pk);
        if (o == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
        }
        data = o;
        dataChanged = false;
    }

    @Override
    public void createNewData() {
        data = type.createInstance();
        if (type instanceof kd.bos.entity.BasedataEntityType) {
            // new base data starts enabled, with the current org as its creation org
            for (Object[] d : new Object[][] {{"enable", "1"}, {"createorg", kd.bos.context.RequestContext.get().getOrgId()}}) {
                if (type.getProperty((String) d[0]) instanceof DynamicProperty) {
                    data.set((String) d[0], ((DynamicProperty) type.getProperty((String) d[0])).convert(d[1]));
                }
            }
        }
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        if (type.findProperty(key) == null && key.endsWith("_id")) {
            return type.findProperty(key.substring(0, key.length() - 3));
        }
        return type.findProperty(key);
    }

    private DynamicObject target(IDataEntityProperty p, int row) {
        DynamicObjectType parent = ((DynamicProperty) p).getParent();
        if (parent == type || parent == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(parent.getName());
        int r = row < 0 ? getEntryCurrentRowIndex(parent.getName()) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty p = type.findProperty(key);
        if (p == null) {
            return data.get(key);
        }
        DynamicObject t = target(p, row);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = type.findProperty(key);
        if (row >= 0 && p == type.getPrimaryKey() && type.getAllEntities().size() == 1) {
            // an id with a row index names the row's id, on a form with one entry
            p = type.getAllEntities().values().iterator().next().getPrimaryKey();
        }
        if (p == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        DynamicObject t = target(p, row);
        if (t == null) {
            return;
        }
        Object old = t.get(key);
        Object now = ((DynamicProperty) p).convert(value);
        t.set(key, now);
        if (initDepth == 0) {
            dataChanged = true;
            t.getDataEntityState().setBizChanged(true);
            if (QFilter.compare(old, now) != 0) {
                DynamicObjectType parent = ((DynamicProperty) p).getParent();
                int r = parent == type ? 0 : row < 0 ? getEntryCurrentRowIndex(parent.getName()) : row;
                view.firePropertyChanged(new PropertyChangedArgs(this, p, new ChangeData[] {new ChangeData(t, r, old, value == null ? null : now)}));
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        IDataEntityProperty p = type.findProperty(entryKey);
        DynamicObjectType parent = ((DynamicProperty) p).getParent();
        if (parent == type) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = target(p, -1);
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", rows.size());
        }
        currentRows.put(entryKey, rows.size() - 1);
        if (initDepth == 0) {
            dataChanged = true;
            view.fireAfterAddRow(entryKey, rows.size() - 1, row);
        }
        return rows.size() - 1;
    }

    /** Adds a row at the index, the rows from there moving down one; appended where there is no such row. */
    public int insertEntryRow(String entryKey, int index) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (index < 0 || index >= rows.size()) {
            return createNewEntryRow(entryKey);
        }
        DynamicObject row = rows.addNew();
        rows.add(index, rows.remove(rows.size() - 1));
        for (int i = 0; i < rows.size() && row.getDynamicObjectType().getProperty("seq") != null; i++) {
            rows.get(i).set("seq", i + 1);
        }
        currentRows.put(entryKey, index);
        if (initDepth == 0) {
            dataChanged = true;
            view.fireAfterAddRow(entryKey, index, row);
        }
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection list = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < list.size()) {
                list.remove(sorted[i]);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).set("seq", i + 1);
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), list.size() - 1));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getDynamicObjectType().getProperty("seq") != null) {
                list.get(i).set("seq", i + 1);
            }
        }
        if (initDepth == 0) {
            dataChanged = true;
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        return r == null ? (getEntryEntity(entryKey).isEmpty() ? -1 : 0) : r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The page's entity type changed (a plug-in's getEntityType): the data is carried over to it. */
    public void setEntityType(MainEntityType newType) {
        DynamicObject copy = newType.createInstance();
        copyValues(data, copy);
        type = newType;
        data = copy;
    }

    private static void copyValues(DynamicObject from, DynamicObject to) {
        to.setFromDatabase(from.isFromDatabase());
        to.getDataEntityState().setBizChanged(from.getDataEntityState().isChanged());
        for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
            Object v = from.values().get(p.getName());
            if (p instanceof EntryProp && v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copyValues(row, rows.addNew());
                }
            } else if (!(p instanceof EntryProp) && from.values().containsKey(p.getName())) {
                to.values().put(p.getName(), v);
            }
        }
    }

    @Override
    public void updateCache() {
    }

    /** Removes the rows of the header's entries that hold no value. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                data.getDynamicObjectCollection(p.getName()).removeIf(r -> r.values().entrySet().stream()
                        .allMatch(v -> "id".equals(v.getKey()) || "seq".equals(v.getKey()) || v.getValue() == null || "".equals(v.getValue())
                                || v.getValue() instanceof java.util.Collection && ((java.util.Collection<?>) v.getValue()).isEmpty()
                                || v.getValue() instanceof Number && ((Number) v.getValue()).doubleValue() == 0 || Boolean.FALSE.equals(v.getValue())));
            }
        }
    }

    /** Rows changed on the collection itself are already the model's rows. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        IDataEntityProperty p = type.findProperty(key);
        DynamicObjectType parent = ((DynamicProperty) p).getParent();
        setEntryCurrentRowIndex(((DynamicObjectType) parent.getParent()).getName(), parentRow);
        setValue(key, value, row);
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row + 1 < rows.size()) {
            DynamicObject o = rows.get(row);
            rows.set(row, rows.get(row + 1));
            rows.set(row + 1, o);
        }
    }

    @Override
    public void initValue(String key, Object value, int row) {
        beginInit();
        try {
            setValue(key, value, row);
        } finally {
            endInit();
        }
    }
}
