/*
 * Maps each roll type to its combo value, A to D in the order declared; compare stored values with
 * getValue, not with the constant names.
 */
package kd.mpscmm.common.enums;

/**
 * Roll types of a plan period (combo "rolltype"): a fixed interval, a rolling count of periods, a
 * start that rolls with today, or an end that rolls with today.
 */
public enum PlanPeriodRollTypeEnum {
    FIXED("A"), ROLLING("B"), START_ROLLS("C"), END_ROLLS("D");

    private final String value;

    PlanPeriodRollTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
