package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * Stand-in for the platform's entry grid control: written from the project's calls only. It keeps
 * the rows the user selected and gives a row's values in column order.
 */
public class EntryGrid extends Control {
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

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** A user's click on a cell of the grid (row 0-based). */
    public void cellClick(String fieldKey, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    private final List<kd.bos.form.control.events.PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final java.util.Map<String, Object> columnProperties = new java.util.HashMap<>();

    public void addPackageDataListener(kd.bos.form.control.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.put(key + "." + property, value);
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

    /** The user clicks a cell's hyperlink. */
    public void hyperLinkClick(String field, int row) {
        kd.bos.form.events.HyperLinkClickEvent e = new kd.bos.form.events.HyperLinkClickEvent(this, field, row);
        new ArrayList<>(hyperClickListeners).forEach(l -> l.hyperLinkClick(e));
    }

    /** The grid's rows were bound to the client. */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        new ArrayList<>(dataBindListeners).forEach(l -> l.entryGridBindData(e));
    }

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    private final List<Control> items = new ArrayList<>();

    /** The column controls registered on the grid. */
    public List<Control> getItems() {
        return items;
    }
}
