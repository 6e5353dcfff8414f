package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class EntryGrid extends Control {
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
    private int[] selectRows = new int[0];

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

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects rows (0-based). */
    public void setSelectRows(int... rows) {
        selectRows = rows;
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
}
