package kd.mpscmm.msplan.mservice.mrp.planorder.api;

import java.util.List;
import java.util.Map;

/**
 * 计划订单自动生成服务
 */
public interface IPlanOrderAutoGenerateService {
    /**
     * @param params 每项 {id: 预分配的id, material, proorpurorg, orderqty, availabledate, 及其它计划订单字段}
     * @return {success: 生成的 id 列表, failed: [{id, reason}]}，两项总有值
     */
    Map<String, Object> autoGeneratePlanOrder(List<Map<String, Object>> params);
}
