package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BillClosedCallBackEvent;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) {
    }

    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent e) {
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        rows.addAll(((kd.bos.mvc.list.ListView) getView()).getSelectedRows());
        return rows;
    }

    /** The main orgs of the selected rows, each once. */
    public java.util.List<Long> getSelectedMainOrgIds() {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : getSelectedRows()) {
            if (row.getMainOrgId() != null && !ids.contains(row.getMainOrgId())) {
                ids.add(row.getMainOrgId());
            }
        }
        return ids;
    }

    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs e) {
    }

    public void hyperLinkClick(kd.bos.list.events.ListHyperLinkClickEvent e) {
    }

}
