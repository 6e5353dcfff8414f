package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AfterDeleteRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final int[] rowIndexs;


    public AfterDeleteRowEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

}
