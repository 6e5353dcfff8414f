package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final ListSelectedRowCollection listSelectedData;
    private OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.operateKey = operateKey;
        this.listSelectedData = listSelectedData;
    }

    public AfterDoOperationEventArgs(Object source, String operateKey, ListSelectedRowCollection listSelectedData, OperationResult result) {
        this(source, operateKey, listSelectedData);
        this.operationResult = result;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

}
