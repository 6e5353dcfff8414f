/*
 * Gives the stored combo letter of each show type through getValue, so code compares a period's
 * show type string with BY_PERIOD.getValue() or BY_TOTAL.getValue().
 */
package kd.mpscmm.common.enums;

/**
 * Show types of a plan period (combo "showtype"): one column per period, or one total column.
 */
public enum PlanPeriodShowTypeEnum {
    BY_PERIOD("A"), BY_TOTAL("B");

    private final String value;

    PlanPeriodShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
