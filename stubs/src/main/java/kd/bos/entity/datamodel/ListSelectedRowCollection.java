package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** The selected rows of the bill list. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }
}
