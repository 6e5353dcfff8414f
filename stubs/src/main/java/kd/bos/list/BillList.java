package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof ListView ? ((ListView) view).getSelectedRows() : embeddedSelected;
    }

    public String getEntityId() {
        return view instanceof ListView ? ((ListView) view).getBillFormId() : ((kd.bos.mvc.form.FormView) view).controlKind(key).split(":")[1];
    }

    public void clearSelection() {
        ((ListView) view).select();
    }

    /** The client selects these rows again. */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        ((ListView) view).putSelectedRows(rows);
    }

    public void activeView(String pageId) {
    }

    public void refresh() {
        ((ListView) view).refresh();
    }

    // A list shown inside a form: metadata control kind "billlist:ENTITY[:dynamic text columns[:the list's own columns]]", lists comma-separated.
    private final ListSelectedRowCollection embeddedSelected = new ListSelectedRowCollection();
    private final java.util.List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.list.events.CreateListColumnsListener> columnsListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new java.util.ArrayList<>();
    private final java.util.List<java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent>> packageDataListeners = new java.util.ArrayList<>();
    private kd.bos.orm.query.QFilter filter;
    private kd.bos.entity.filter.FilterParameter filterParameter;
    private java.util.List<IListColumn> columns = new java.util.ArrayList<>();
    private kd.bos.dataentity.entity.DynamicObjectCollection data;
    private final java.util.Map<String, String> fieldNames = new java.util.HashMap<>();

    public String getEntryKey() {
        return key;
    }

    public void setFilter(kd.bos.orm.query.QFilter filter) {
        this.filter = filter;
    }

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCreateListColumnsListener(kd.bos.list.events.CreateListColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public void addPackageDataListener(java.util.function.Consumer<kd.bos.entity.datamodel.events.PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** Reads the rows anew: the columns (plug-ins may change them), the data provider, the filter. */
    public void refreshData() {
        String[] kind = ((kd.bos.mvc.form.FormView) view).controlKind(key).split(":");
        columns = new java.util.ArrayList<>();
        fieldNames.clear();
        // the list's own columns, else the header's fields and those of one entry (the one named, else
        // the first); an entry's field is queried as "entry.field"
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(kind[1].split("\\.")[0]);
        String entry = kind[1].contains(".") ? kind[1].split("\\.")[1]
                : type.getAllEntities().isEmpty() ? null : type.getAllEntities().keySet().iterator().next();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getAllFields().values()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType owner = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getParent();
            if ((owner == type || owner.getName().equals(entry)) && (kind.length < 4 || java.util.Arrays.asList(kind[3].split(",")).contains(p.getName()))) {
                columns.add(new ListColumn(p.getName(), p.getName()));
                fieldNames.put(p.getName(), owner == type || kind[1].contains(".") ? p.getName() : entry + "." + p.getName());
            }
        }
        for (String dynamic : kind.length > 2 ? kind[2].split(",") : new String[0]) {
            columns.add(new DynamicTextListColumn(dynamic));
        }
        kd.bos.form.events.BeforeCreateListColumnsArgs columnsArgs = new kd.bos.form.events.BeforeCreateListColumnsArgs(this, columns);
        columnsListeners.forEach(l -> l.createListColumns(columnsArgs));
        kd.bos.form.events.BeforeCreateListDataProviderArgs providerArgs = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
        providerListeners.forEach(l -> l.createListDataProvider(providerArgs));
        kd.bos.mvc.list.ListDataProvider provider = providerArgs.getListDataProvider() == null ? new kd.bos.mvc.list.ListDataProvider() : providerArgs.getListDataProvider();
        provider.setEntityId(kind[1]);
        java.util.List<kd.bos.entity.datamodel.ListField> fields = new java.util.ArrayList<>();
        for (IListColumn c : columns) {
            if (!(c instanceof DynamicTextListColumn)) {
                kd.bos.entity.datamodel.ListField f = new kd.bos.entity.datamodel.ListField(c.getKey());
                f.setFieldName(fieldNames.getOrDefault(c.getKey(), c.getListFieldKey()));
                fields.add(f);
            }
        }
        provider.setListFields(fields);
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        filters.add(filterParameter != null && filterParameter.getFilter() != null ? filterParameter.getFilter() : filter);
        provider.setQFilters(filters);
        // Reads at most the first 10000 rows in one call and never pages further, while the
        // platform's list loads its rows a page at a time as the user moves through them.
        data = provider.getData(0, 10000);
        embeddedSelected.clear();
    }

    /** A user's click on a row (0-based): it becomes the selected row, then listRowClick. */
    public void rowClick(int row) {
        embeddedSelected.clear();
        ListSelectedRow selected = new ListSelectedRow(data.get(row).getPkValue());
        selected.setRowKey(row);
        embeddedSelected.add(selected);
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, row);
        new java.util.ArrayList<>(rowClickListeners).forEach(l -> l.listRowClick(e));
    }

    /** What the user sees of the list: its shown columns, as the plug-ins format them. */
    public String describe() {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("  list " + key + " (" + data.size() + " rows)\n");
        for (int i = 0; i < data.size(); i++) {
            sb.append("    row ").append(i + 1).append(':');
            for (IListColumn c : columns) {
                if (((ListColumn) c).getVisible() == 0) {
                    continue;
                }
                ColumnDesc desc = c instanceof DynamicTextListColumn ? new kd.bos.entity.list.column.DynamicTextColumnDesc(c.getKey()) : new ColumnDesc(c.getKey());
                Object value = c instanceof DynamicTextListColumn ? null : data.get(i).values().get(fieldNames.getOrDefault(c.getKey(), c.getListFieldKey()));
                kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(desc, c.getKey(), data.get(i), i,
                        kd.bos.mvc.form.FormView.format(value));
                packageDataListeners.forEach(l -> l.accept(e));
                sb.append(' ').append(((ListColumn) c).getCaption()).append('=').append(kd.bos.mvc.form.FormView.format(e.getFormatValue()));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
