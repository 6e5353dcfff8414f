package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final ListSelectedRowCollection listSelectedData;
    private kd.bos.entity.operate.result.OperationResult operationResult;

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

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(kd.bos.entity.operate.result.OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
