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
}
