package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's list data provider: the rows of the list's entity that pass its
 * filters, with the list fields as flat columns ("entry.field" for an entry's field). An entity
 * written "ENTITY.ENTRY" lists the entry's rows, each with its own id and the record's as headid.
 */
public class ListDataProvider {
    private String entityId;
    private List<ListField> listFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private List<ListField> visibleSelectFieldList;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    /** The list's filters: a copy, which a provider may extend for its own queries. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(qFilters);
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setVisibleSelectFieldList(List<ListField> fields) {
        this.visibleSelectFieldList = fields;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        DynamicObjectCollection rows;
        if (entityId.contains(".")) {
            rows = entryRows(entityId.split("\\.")[0], entityId.split("\\.")[1], filters);
        } else {
            StringBuilder select = new StringBuilder("id");
            listFields.forEach(f -> select.append(',').append(f.getFieldName()));
            rows = Query.query(entityId, select.toString(), filters, null, -1);
        }
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
        return page;
    }

    private DynamicObjectCollection entryRows(String entity, String entry, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entry);
        type.addProperty("id");
        type.addProperty("headid");
        listFields.forEach(f -> type.addProperty(f.getFieldName()));
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject record : Store.get().loadAll(entity)) {
            for (DynamicObject entryRow : record.getDynamicObjectCollection(entry)) {
                DynamicObject row = new DynamicObject(type);
                row.set("id", entryRow.getPkValue());
                row.set("headid", record.getPkValue());
                for (ListField f : listFields) {
                    String name = f.getFieldName().startsWith(entry + ".") ? f.getFieldName().substring(entry.length() + 1) : f.getFieldName();
                    Object v = entryRow.getDynamicObjectType().getProperty(name.split("\\.")[0]) != null ? entryRow.get(name) : record.get(name);
                    row.set(f.getFieldName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                boolean pass = true;
                for (QFilter q : filters) {
                    pass &= q == null || q.test(row.values()::get);
                }
                if (pass) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
