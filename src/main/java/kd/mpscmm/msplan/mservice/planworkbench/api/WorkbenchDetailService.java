package kd.mpscmm.msplan.mservice.planworkbench.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.NewPlanOrder;
import kd.mpscmm.common.planscheme.model.PlanPeriod;
import kd.mpscmm.common.planscheme.model.UpdateDetail;

/**
 * 计划工作台明细服务
 */
public interface WorkbenchDetailService {
    /**
     * 按计划方案与大纲周期查询工作台明细。
     *
     * @return {success, message, planPeriods, columns, values}
     */
    Map<String, Object> getDetailsByPlanPeriod(String schemeNumber, long outlookId, Date date,
            Function<Keyindicator, QFilter> filter);

    /**
     * 以待保存的修改与新建计划订单重算受影响维度的计算型关键数字。
     *
     * @return {success, message, rowUpdates: [{dimKey, indicatorNumber, cols: {期间列标识: 数量}}]}
     */
    Map<String, Object> refreshFormulas(String schemeNumber, List<PlanPeriod> planPeriods,
            Map<Long, UpdateDetail> modifiedDetails, List<NewPlanOrder> newPlanOrders, Set<String> affectedDimKeys,
            Function<Keyindicator, QFilter> filter);
}
