package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's operation service: runs a bill's status operation on each record.
 * submit takes A to B, unsubmit B to A, audit B to C, unaudit C to B; a record in another status
 * fails with a validation error (unless the option says ignoreValidation, which only skips the
 * custom validators of the real platform, not the status rule).
 */
public class OperationServiceHelper {
    private static final String[][] RULES = {{"submit", "A", "B"}, {"unsubmit", "B", "A"}, {"audit", "B", "C"}, {"unaudit", "C", "B"}};

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        for (Object id : ids) {
            DynamicObject o = Store.get().loadSingle(entity, id);
            String status = o == null ? null : o.getString("billstatus");
            for (String[] r : RULES) {
                if (r[0].equals(operationKey) && o != null) {
                    if (r[1].equals(status)) {
                        o.set("billstatus", r[2]);
                        Store.get().save(o);
                        result.getSuccessPkIds().add(id);
                    } else {
                        errors.getAllErrorInfo().add(new OperateErrorInfo(id, o.getString("billno") + "：单据状态为" + status + "，不能执行此操作。"));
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
