package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.stub.Client;

/**
 * Stand-in for the platform's entry grid control: written from the project's calls only. It keeps
 * the rows the user selected and gives a row's values in column order.
 */
public class EntryGrid extends Control {
    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows (0-based); the first becomes the entry's current row. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    /** The values of the bound row, one per property of its type. */
    public List<Object> getRowBindValue(BindingContext ctx) {
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : ctx.getEntityType().getProperties()) {
            values.add(ctx.getDataEntity().get(p.getName()));
        }
        return values;
    }

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    /** A user's click on a cell of the grid (row 0-based). */
    public void cellClick(String fieldKey, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new kd.bos.form.control.events.CellClickEvent(this, fieldKey, row));
        }
    }


    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A plug-in selects a row: the client clicks it after the current event has returned. */
    public void selectRows(int row, boolean clearOthers) {
        selectRows = new int[] {row};
        Client.later(() -> clickRow(row));
    }

    /** A user's click on a row: the row becomes current and selected, then entryRowClick fires. */
    public void clickRow(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** The field edits of the entry's columns. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        EntryType type = ((EntryProp) view.getModel().getDataEntityType().findProperty(key)).getItemType();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && p != type.getPrimaryKey() && !"seq".equals(p.getName())) {
                edits.add(view.getControl(p.getName()));
            }
        }
        return edits;
    }

    public void setMustInput(String fieldKey, boolean mustInput) {
        FieldEdit edit = view.getControl(fieldKey);
        edit.setMustInput(mustInput);
    }

    private final List<Control> items = new ArrayList<>();

    /** The column controls registered on the grid. */
    public List<Control> getItems() {
        return items;
    }

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final java.util.Map<String, String> cellColors = new java.util.TreeMap<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** A user's click on a hyperlink cell (0-based row): the row becomes current first. */
    public void hyperLinkClick(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        for (kd.bos.entity.report.CellStyle s : styles) {
            cellColors.put("row " + (s.getRow() + 1) + " " + s.getFieldKey(), s.getBackColor());
        }
    }

    @Override
    public String state() {
        return cellColors.isEmpty() ? null : "cell colours " + cellColors;
    }

    public String getEntryKey() {
        return key;
    }

    /** The column controls: one for each field of the entry. */
    public List<Control> getControls() {
        List<Control> list = new ArrayList<>();
        kd.bos.dataentity.metadata.IDataEntityProperty entry = getModel().getDataEntityType().findProperty(key);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : ((kd.bos.entity.property.EntryProp) entry).getItemType().getProperties()) {
            if (p instanceof kd.bos.entity.property.FieldProp) {
                Control c = view.getControl(p.getName());
                if (c != null) {
                    list.add(c);
                }
            }
        }
        return list;
    }


    private final List<kd.bos.form.control.events.PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final java.util.Map<String, Object> columnProperties = new java.util.HashMap<>();

    public void addPackageDataListener(kd.bos.form.control.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.put(key + "." + property, value);
    }

    public boolean hasPackageDataListeners() {
        return !packageDataListeners.isEmpty();
    }

    /** Whether the cell shows a hyperlink: only where the grid has package-data listeners and none took the link away. */
    public boolean isLink(String field, int row) {
        if (packageDataListeners.isEmpty()) {
            return false;
        }
        kd.bos.form.field.FieldEdit edit = view.getControl(field);
        kd.bos.entity.datamodel.events.PackageDataEvent e = new kd.bos.entity.datamodel.events.PackageDataEvent(edit, field, getModel().getEntryEntity(key).get(row), row, null);
        packageDataListeners.forEach(l -> l.packageData(e));
        return !e.getNoLinkKey().contains(field);
    }

    /** The grid's rows were bound to the client. */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        new ArrayList<>(dataBindListeners).forEach(l -> l.entryGridBindData(e));
    }
}
