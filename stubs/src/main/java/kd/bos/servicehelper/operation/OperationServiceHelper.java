package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** Stand-in for the platform's operation service: runs save and delete on the store. */
public class OperationServiceHelper {
    /**
     * Writes straight to the store, with none of the validators or operation plug-ins the platform
     * runs here; option is ignored.
     */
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

    private static final String[][] STATUS_RULES = {{"submit", "A", "B"}, {"unsubmit", "B", "A"}, {"audit", "B", "C"}, {"unaudit", "C", "B"}};

    /**
     * A bill's status operation on the records with these pks: submit takes billstatus A to B, unsubmit
     * B to A, audit B to C, unaudit C to B; a record in another status fails with a validation error.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        // Only billstatus changes in this stub; the platform runs the configured operation with
        // its checks and plug-ins.
        OperationResult result = new OperationResult();
        kd.bos.entity.validate.ValidateResult errors = new kd.bos.entity.validate.ValidateResult();
        for (Object pk : pks) {
            DynamicObject o = Store.get().loadSingle(entity, pk);
            for (String[] r : STATUS_RULES) {
                if (r[0].equals(operationKey) && o != null) {
                    if (r[1].equals(o.getString("billstatus"))) {
                        o.set("billstatus", r[2]);
                        Store.get().save(o);
                        result.getSuccessPkIds().add(pk);
                    } else {
                        errors.getAllErrorInfo().add(new kd.bos.entity.operate.result.OperateErrorInfo(pk,
                                o.getString("billno") + "：单据状态为" + o.getString("billstatus") + "，不能执行此操作。"));
                    }
                }
            }
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.getValidateResult().getValidateErrors().add(errors);
        }
        return result;
    }
}
