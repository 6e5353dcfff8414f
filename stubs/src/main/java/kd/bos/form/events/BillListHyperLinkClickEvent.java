package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BillListHyperLinkClickEvent extends EventObject {
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, ListSelectedRow currentRow) {
        super(source);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
