package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.stub.Client;

/**
 * Stand-in for the platform's entry grid: the selected rows, the columns' field edits and required
 * flags; a row click selects the row and fires entryRowClick.
 */
public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** A plug-in selects a row: the client clicks it after the current event has returned. */
    public void selectRows(int row, boolean clearOthers) {
        selectRows = new int[] {row};
        Client.later(() -> clickRow(row));
    }

    /** A user's click on a row: the row becomes current and selected, then entryRowClick fires. */
    public void clickRow(int row) {
        selectRows = new int[] {row};
        view.getModel().setEntryCurrentRowIndex(key, row);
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
}
