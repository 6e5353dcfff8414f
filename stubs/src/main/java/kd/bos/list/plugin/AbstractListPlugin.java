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
}
