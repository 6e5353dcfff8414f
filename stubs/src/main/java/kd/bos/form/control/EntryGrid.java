package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

/**
 * Stand-in for the platform's entry grid control: its listeners, the rows the user selected and the
 * column properties set at run time. Cell clicks and hyperlinks come from the console's commands.
 */
public class EntryGrid extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();
    private int[] selectRows = new int[0];

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void setColumnProperty(String key, String property, Object value) {
        columnProperties.put(key + "." + property, value);
    }

    public Object getColumnProperty(String key, String property) {
        return columnProperties.get(key + "." + property);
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
        FieldEdit edit = view.getControl(field);
        PackageDataEvent e = new PackageDataEvent(edit, field, getModel().getEntryEntity(key).get(row), row, null);
        packageDataListeners.forEach(l -> l.packageData(e));
        return !e.getNoLinkKey().contains(field);
    }

    /** The user clicks a cell's hyperlink. */
    public void hyperLinkClick(String field, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, field, row);
        new ArrayList<>(hyperClickListeners).forEach(l -> l.hyperLinkClick(e));
    }

    /** The user clicks a cell. */
    public void cellClick(String field, int row) {
        CellClickEvent e = new CellClickEvent(this, field, row);
        new ArrayList<>(cellClickListeners).forEach(l -> l.cellClick(e));
    }

    /** The grid's rows were bound to the client. */
    public void bindData() {
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this);
        new ArrayList<>(dataBindListeners).forEach(l -> l.entryGridBindData(e));
    }
}
