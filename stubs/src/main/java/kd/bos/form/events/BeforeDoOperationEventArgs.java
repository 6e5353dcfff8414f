package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final ListSelectedRowCollection listSelectedData;
    public boolean cancel;

    public BeforeDoOperationEventArgs(Object source, String operateKey, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.operateKey = operateKey;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
