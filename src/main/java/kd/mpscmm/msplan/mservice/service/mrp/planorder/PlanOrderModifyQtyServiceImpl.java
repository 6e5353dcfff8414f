/*
 * Updates the quantity of existing plan orders one map at a time: each id is loaded, checked, and
 * written back with the new orderqty. The ids are split into success and failed lists, with a
 * reason for each failure.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderModifyQtyService;

/**
 * 计划订单修改数量：只有暂存（A）的计划订单可改，数量不能为负。
 */
public class PlanOrderModifyQtyServiceImpl implements IPlanOrderModifyQtyService {

    @Override
    public Map<String, Object> modifyPlanOrderQty(List<Map<String, Object>> params) {
        List<Long> success = new ArrayList<>(params.size());
        List<Map<String, Object>> failed = new ArrayList<>(0);
        for (Map<String, Object> param : params) {
            Long id = (Long) param.get("id");
            BigDecimal qty = (BigDecimal) param.get("orderqty");
            // Orders are loaded one by one, so each map costs one load and, when it succeeds, one
            // update.
            DynamicObject order = BusinessDataServiceHelper.loadSingle(id, "mrp_planorder");
            String reason = null;
            // Checks run in order, existence then status then quantity, and only the first one
            // that fails is reported; a quantity of zero passes here, unlike when orders are
            // generated.
            if (order == null) {
                reason = ResManager.loadKDString("计划订单[%s]不存在。", "PlanOrderModifyQtyServiceImpl_0", "mpscmm-msplan-mservice");
            } else if (!"A".equals(order.getString("billstatus"))) {
                reason = ResManager.loadKDString("计划订单[%s]已提交或审核，不能修改数量。", "PlanOrderModifyQtyServiceImpl_1", "mpscmm-msplan-mservice");
            } else if (qty == null || qty.signum() < 0) {
                reason = ResManager.loadKDString("计划订单[%s]的数量不能为负数。", "PlanOrderModifyQtyServiceImpl_2", "mpscmm-msplan-mservice");
            }
            if (reason != null) {
                Map<String, Object> fail = new HashMap<>(4);
                fail.put("id", id);
                // Each reason text holds a %s placeholder, which is filled with the order id at
                // this point.
                fail.put("reason", String.format(reason, id));
                failed.add(fail);
                continue;
            }
            order.set("orderqty", qty);
            // Each order is written alone, so an exception stops the loop with the earlier orders
            // already updated.
            SaveServiceHelper.update(new DynamicObject[] {order}, OperateOption.create());
            success.add(id);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("failed", failed);
        return result;
    }
}
