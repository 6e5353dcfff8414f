package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final ListSelectedRowCollection listSelectedData;

    public AfterDoOperationEventArgs(Object source, String operateKey, ListSelectedRowCollection listSelectedData) {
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

    private final kd.bos.entity.operate.result.OperationResult operationResult = new kd.bos.entity.operate.result.OperationResult();

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }
}
