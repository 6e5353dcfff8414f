/*
 * Holds plan order constants: the drop status codes, as an enum whose constant names are the
 * status letters themselves.
 */
package kd.mpscmm.common.consts;

/**
 * 计划订单常量
 */
public class PlanOrderConst {
    /**
     * 投放状态: A not dropped, B dropping (or dropped beyond the order quantity), C partly dropped,
     * D fully dropped.
     */
    public enum DropStatusEnum {
        A, B, C, D
    }
}
