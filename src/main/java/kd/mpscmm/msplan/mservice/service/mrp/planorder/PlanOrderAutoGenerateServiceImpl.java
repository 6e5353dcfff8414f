/*
 * Creates plan orders one parameter map at a time, collecting the ids that were saved and, for
 * each rejected map, its id with a reason. Keys of a map that match a plan order property are
 * copied onto a new order. Material and the org are then replaced by loaded records, both dates
 * take the available date, and the bill number comes from the coding rule just before the save.
 * The result map holds the two lists under success and failed.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderAutoGenerateService;

/**
 * 计划订单自动生成：按参数新建暂存（A）的计划订单，单据编号取编码规则，
 * 开始、结束日期取可用日期。物料为空或数量不大于 0 的参数不生成。
 */
public class PlanOrderAutoGenerateServiceImpl implements IPlanOrderAutoGenerateService {

    @Override
    public Map<String, Object> autoGeneratePlanOrder(List<Map<String, Object>> params) {
        List<Long> success = new ArrayList<>(params.size());
        List<Map<String, Object>> failed = new ArrayList<>(0);
        for (Map<String, Object> param : params) {
            Long id = (Long) param.get("id");
            Object material = param.get("material");
            BigDecimal qty = (BigDecimal) param.get("orderqty");
            String reason = null;
            // A material of Long 0 counts as empty, just like null; material is checked before
            // quantity, so a map failing both reports only the material reason.
            if (material == null || Long.valueOf(0L).equals(material)) {
                reason = ResManager.loadKDString("物料不能为空。", "PlanOrderAutoGenerateServiceImpl_0", "mpscmm-msplan-mservice");
            } else if (qty == null || qty.signum() <= 0) {
                reason = ResManager.loadKDString("数量必须大于0。", "PlanOrderAutoGenerateServiceImpl_1", "mpscmm-msplan-mservice");
            }
            if (reason != null) {
                Map<String, Object> fail = new HashMap<>(4);
                fail.put("id", id);
                fail.put("reason", reason);
                failed.add(fail);
                continue;
            }
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                // Only keys that name a property of the plan order are copied, so any other key is
                // dropped instead of failing the set.
                if (order.getDynamicObjectType().getProperty(entry.getKey()) != null) {
                    order.set(entry.getKey(), entry.getValue());
                }
            }
            // This runs after the copy, so the raw ids copied above are overwritten with the
            // loaded material and org records.
            for (String key : new String[] {"material", "proorpurorg"}) {
                order.set(key, BusinessDataServiceHelper.loadSingle(param.get(key), key.equals("material") ? "bd_material" : "bos_org"));
            }
            Date availableDate = (Date) param.get("availabledate");
            order.set("startdate", availableDate);
            order.set("enddate", availableDate);
            // The bill number is taken only after all fields are set, because the coding rule is
            // given the filled order.
            order.set("billno", CodeRuleServiceHelper.getNumber("mrp_planorder", order, null));
            order.set("billstatus", "A");
            // Each order is saved on its own, so an exception on one stops the loop with the
            // earlier orders already saved.
            SaveServiceHelper.save(new DynamicObject[] {order}, OperateOption.create());
            success.add(id);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("failed", failed);
        return result;
    }
}
