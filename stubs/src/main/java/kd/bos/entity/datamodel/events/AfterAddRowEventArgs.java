package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AfterAddRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    /** The row index of the first added row. */
    public int getInsertRow() {
        return rowDataEntities[0].getRowIndex();
    }
}
