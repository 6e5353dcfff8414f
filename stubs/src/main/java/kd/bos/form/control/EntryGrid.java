package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in for the platform's entry grid: written from the project's calls only. Its selected rows
 * are those the user selected, else the entry's current row; a user's cell or link click fires the
 * listeners.
 */
public class EntryGrid extends Control {
    protected final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    protected final List<CellClickListener> cellListeners = new ArrayList<>();
    protected final Map<String, Object> columnProperties = new HashMap<>();
    protected int[] selectRows;

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        if (selectRows != null) {
            return selectRows;
        }
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[] {row};
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    /** The column controls: one for each field of the entry. */
    public List<Control> getControls() {
        List<Control> list = new ArrayList<>();
        IDataEntityProperty entry = view.getModel().getDataEntityType().findProperty(key);
        for (IDataEntityProperty p : ((EntryProp) entry).getItemType().getProperties()) {
            if (p instanceof FieldProp) {
                Control c = view.getControl(p.getName());
                if (c != null) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    /** A user's click on a link cell (row from 0). */
    public void hyperLinkClick(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** A user's click on a cell (row from 0). */
    public void cellClick(String fieldKey, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (CellClickListener l : new ArrayList<>(cellListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }
}
