package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
