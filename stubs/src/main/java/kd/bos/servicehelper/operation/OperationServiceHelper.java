package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Stand-in for the platform's operation service: runs save and delete on the store. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objs) {
            if ("delete".equals(operationKey)) {
                Store.get().delete(entity, o.getPkValue());
            } else if ("save".equals(operationKey)) {
                Store.get().save(o);
            } else {
                result.addError("operation " + operationKey + " is not run by the stand-in");
                continue;
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }
}
