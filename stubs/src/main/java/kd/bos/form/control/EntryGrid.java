package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

/** Stand-in for the platform's entry grid control: a user's cell click fires cellClick. */
public class EntryGrid extends Control {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A user's click on a cell of the 0-based row. */
    public void cellClick(String fieldKey, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }
}
