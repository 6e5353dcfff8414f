/*
 * Maps each aggregation way of a key indicator to the combo value stored for it; for example,
 * getValue on LAST yields B.
 */
package kd.mpscmm.common.enums;

/**
 * 关键数字汇总方式：值即关键数字 aggtype 下拉项的值（求和 / 取最后一期 / 不汇总）
 */
public enum KeyIndicatorAggTypeEnum {
    SUM("A"),
    LAST("B"),
    NONE("C");

    private final String value;

    KeyIndicatorAggTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
