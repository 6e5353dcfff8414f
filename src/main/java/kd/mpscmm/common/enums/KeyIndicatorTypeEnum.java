/*
 * Maps each key indicator source to its stored combo value; compare a field's value with getValue,
 * not with the constant name, since SYS_CALC is stored as B.
 */
package kd.mpscmm.common.enums;

/**
 * 关键数字类型：值即关键数字 type 下拉项的值（系统取数 / 系统计算 / 外部录入）
 */
public enum KeyIndicatorTypeEnum {
    SYS_FETCH("A"),
    SYS_CALC("B"),
    OUTSIDE_INPUT("C");

    private final String value;

    KeyIndicatorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
