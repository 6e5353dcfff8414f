package kd.mpscmm.msplan.mservice.mrp.planorder.api;

import java.util.List;
import java.util.Map;

/**
 * 计划订单修改数量服务
 */
public interface IPlanOrderModifyQtyService {
    /**
     * @param params 每项 {id: 计划订单id, orderqty: 新数量}
     * @return {success: 成功的 id 列表, failed: [{id, reason}]}，两项总有值；reason 中以 [id] 指代单据
     */
    Map<String, Object> modifyPlanOrderQty(List<Map<String, Object>> params);
}
