package kd.mpscmm.common.enums;

/**
 * 期间展示方式：值即大纲周期分录 showtype 下拉项的值（按期间 / 按一期总量）
 */
public enum PlanPeriodShowTypeEnum {
    BY_PERIOD("A"),
    BY_TOTAL("B");

    private final String value;

    PlanPeriodShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
