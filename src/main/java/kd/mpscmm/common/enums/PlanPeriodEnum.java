/*
 * Maps plan period types to their combo values; PLAN_WEEK alone uses two letters, PW, while the
 * others use one letter, such as M for month.
 */
package kd.mpscmm.common.enums;

/**
 * 计划期间类型：值即大纲周期分录 periodtype 下拉项的值
 */
public enum PlanPeriodEnum {
    DAY("D"),
    WEEK("W"),
    PLAN_WEEK("PW"),
    MONTH("M"),
    QUARTER("Q"),
    YEAR("Y");

    private final String value;

    PlanPeriodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
