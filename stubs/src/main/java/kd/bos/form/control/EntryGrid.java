package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.RowClickEventListener;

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

    private final List<Control> items = new ArrayList<>();

    /** The column controls registered on the grid. */
    public List<Control> getItems() {
        return items;
    }
}
