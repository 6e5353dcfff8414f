package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ColumnDesc;
import kd.bos.list.ListShowParameter;
import kd.bos.list.PictureColumnDesc;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Client;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's list view: the rows of an entity that pass the list's filters, the
 * list plug-ins' events (setFilter, packageData, toolbar clicks) and list operations on the
 * selected rows.
 */
public class ListView extends FormView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(ListShowParameter param) {
        super(Meta.get(param.getBillFormId()), param);
    }

    public String getBillFormId() {
        return meta.getId();
    }

    private ListShowParameter listParam() {
        return (ListShowParameter) param;
    }

    @Override
    protected String controlClass(String key) {
        if ("billlistap".equals(key)) {
            return "kd.bos.list.BillList";
        }
        return "toolbarap".equals(key) ? "kd.bos.form.control.Toolbar" : super.controlClass(key);
    }

    @Override
    protected String caption() {
        return param.getFormId() + " of " + meta.getId() + super.caption().substring(param.getFormId().length());
    }

    @Override
    protected void open() {
        model = new FormDataModel(meta.getType(), this);
        createPlugins(meta.getListPlugins());
        plugins.forEach(AbstractFormPlugin::initialize);
        Toolbar toolbar = getControl("toolbarap");
        plugins.forEach(toolbar::addItemClickListener);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        initFilterColumns();
        refresh();
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        model.setInitialized(true);
    }

    /** Reloads the rows: the show parameter's filters and those the plug-ins add in setFilter. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(listParam().getListFilterParameter().getQFilters());
        if (listParam().getListFilterParameter().getFilter() != null) {
            filters.add(listParam().getListFilterParameter().getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        rows = Query.load(meta.getId(), filters.toArray(new QFilter[0]));
        selected.clear();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user selects rows by their 1-based numbers. */
    public void select(int... numbers) {
        selected.clear();
        for (int n : numbers) {
            DynamicObject o = rows.get(n - 1);
            ListSelectedRow row = new ListSelectedRow(o.getPkValue());
            row.setRowKey(n - 1);
            if (o.getDynamicObjectType().getProperty("number") != null) {
                row.setNumber(o.getString("number"));
            }
            if (o.getDynamicObjectType().getProperty("name") != null) {
                row.setName(o.getString("name"));
            }
            setBillFields(row, o);
            selected.add(row);
        }
        if (listParam().isLookUp()) {
            returnData = selected;
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return selected;
    }

    @Override
    protected boolean runOperation(String type, String key) {
        switch (type) {
            case "refresh":
                refresh();
                return true;
            case "delete":
                for (ListSelectedRow r : selected) {
                    Store.get().delete(meta.getId(), r.getPrimaryKeyValue());
                }
                Client.say(this, "success", key + " succeeded");
                refresh();
                return true;
            case "new":
            case "modify":
            case "view":
                kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
                p.setFormId(meta.getId());
                p.setBillStatus("new".equals(type) ? kd.bos.bill.BillOperationStatus.ADDNEW
                        : "modify".equals(type) ? kd.bos.bill.BillOperationStatus.EDIT : kd.bos.bill.BillOperationStatus.VIEW);
                if (!"new".equals(type)) {
                    if (selected.isEmpty()) {
                        Client.say(this, "tip", "select a row first");
                        return false;
                    }
                    p.setPkId(selected.get(0).getPrimaryKeyValue());
                }
                kd.bos.list.events.BeforeShowBillFormEvent showBill = new kd.bos.list.events.BeforeShowBillFormEvent(this, p);
                plugins.forEach(pl -> ((AbstractListPlugin) pl).beforeShowBill(showBill));
                FormView child = FormView.show(p, this);
                markOpenedByList(child);
                return true;
            case "close":
                close();
                return true;
            // Any other operation type, such as submit or audit, does nothing in this stub and
            // still returns true, whereas the platform's list runs the configured operation on the
            // selected rows.
            default:
                return true;
        }
    }

    @Override
    protected void childClosed(FormView child) {
        super.childClosed(child);
        if (isOpenedByList(child)) {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billClosedCallBack(new BillClosedCallBackEvent(this, child.getReturnData()));
                }
            }
        }
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("list " + meta.getId() + " (" + rows.size() + " rows)\n");
        List<IDataEntityProperty> cols = new ArrayList<>();
        for (IDataEntityProperty p : meta.getType().getProperties()) {
            if (p instanceof FieldProp && p != meta.getType().getPrimaryKey()) {
                cols.add(p);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            sb.append("  row ").append(i + 1).append(": id=").append(row.getPkValue());
            for (IDataEntityProperty c : cols) {
                ColumnDesc desc = c instanceof PictureProp ? new PictureColumnDesc(c.getName()) : new ColumnDesc(c.getName());
                PackageDataEvent e = new PackageDataEvent(desc, c.getName(), row, i, format(row.get(c.getName())));
                plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).packageData(e));
                sb.append(' ').append(c.getName()).append('=').append(format(e.getFormatValue()));
            }
            sb.append(selected.stream().anyMatch(r -> r.getRowKey() == rows.indexOf(row)) ? " (selected)\n" : "\n");
        }
        return sb.toString();
    }

    /** Bill number, status and main org ("mainOrg" of the metadata, else "org") of a selected row. */
    private void setBillFields(ListSelectedRow row, DynamicObject o) {
        if (o.getDynamicObjectType().getProperty("billno") != null) {
            row.setBillNo(o.getString("billno"));
        }
        if (o.getDynamicObjectType().getProperty("billstatus") != null) {
            row.setBillStatus(o.getString("billstatus"));
        }
        String org = meta.json().getString("mainOrg") == null ? "org" : meta.json().getString("mainOrg");
        if (o.getDynamicObjectType().getProperty(org) != null && o.getDynamicObject(org) != null) {
            row.setMainOrgId((Long) o.getDynamicObject(org).getPkValue());
        }
    }

    /** Selects again the rows with these keys that the list still shows. */
    public void putSelectedRows(ListSelectedRowCollection keep) {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            for (ListSelectedRow r : keep) {
                if (QFilter.compare(rows.get(i).getPkValue(), r.getPrimaryKeyValue()) == 0) {
                    numbers.add(i + 1);
                }
            }
        }
        select(numbers.stream().mapToInt(Integer::intValue).toArray());
        Client.say(this, "selected", numbers.toString());
    }

    private final List<kd.bos.filter.FilterColumn> filterColumns = new ArrayList<>();

    /** The common filter columns of the metadata's "filterColumns", as the list plug-ins leave them. */
    private void initFilterColumns() {
        com.alibaba.fastjson.JSONArray cols = meta.json().getJSONArray("filterColumns");
        if (cols == null) {
            return;
        }
        for (Object c : cols) {
            kd.bos.filter.CommonFilterColumn col = new kd.bos.filter.CommonFilterColumn();
            col.setFieldName(c.toString());
            filterColumns.add(col);
        }
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(this, filterColumns);
        plugins.forEach(p -> ((AbstractListPlugin) p).filterContainerInit(args));
        Client.say(this, "filter", filterColumns.toString());
    }

    /** A user's F7 on a filter column: the base entity's list with the plug-ins' filters. */
    public void filterF7(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent e = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName);
        plugins.forEach(p -> ((AbstractListPlugin) p).filterContainerBeforeF7Select(e));
        IDataEntityProperty prop = meta.getType().findProperty(fieldName.split("\\.")[0]);
        ListShowParameter lsp = kd.bos.form.ShowFormHelper.createShowListForm(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId(), false);
        lsp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        showForm(lsp);
    }

    /** The user clicks the hyperlink of a field in a row (1-based). */
    public void hyperLinkClick(String fieldName, int number) {
        ListSelectedRow row = new ListSelectedRow(rows.get(number - 1).getPkValue());
        row.setRowKey(number - 1);
        kd.bos.form.events.HyperLinkClickArgs e = new kd.bos.form.events.HyperLinkClickArgs(fieldName,
                new kd.bos.form.events.BillListHyperLinkClickEvent(this, row));
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(e);
            }
        }
        if (!e.isCancel()) {
            kd.bos.list.events.ListHyperLinkClickEvent click = new kd.bos.list.events.ListHyperLinkClickEvent(this, fieldName);
            plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).hyperLinkClick(click));
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            bill.setFormId(meta.getId());
            bill.setPkId(row.getPrimaryKeyValue());
            bill.setBillStatus(kd.bos.bill.BillOperationStatus.VIEW);
            kd.bos.list.events.BeforeShowBillFormEvent showBill = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
            plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).beforeShowBill(showBill));
            markOpenedByList(FormView.show(bill, this));
        }
    }
}
