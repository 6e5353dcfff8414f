package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }

    public String getEntityId() {
        return ((ListView) view).getBillFormId();
    }

    public void clearSelection() {
        ((ListView) view).select();
    }

    /** The client selects these rows again. */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        ((ListView) view).putSelectedRows(rows);
    }

    public void activeView(String pageId) {
    }

    public void refresh() {
        ((ListView) view).refresh();
    }
}
