package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AfterAddRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final int insertRow;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, int insertRow) {
        super(source);
        this.entryProp = entryProp;
        this.insertRow = insertRow;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int getInsertRow() {
        return insertRow;
    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
