/*
 * Maps material attributes to the plan order type code their orders carry; only purchased parts
 * are defined, and their value is purchase.
 */
package kd.mpscmm.common.enums;

/**
 * 物料属性: the value is the plan order type that orders of such materials carry.
 */
public enum MaterialAttrEnum {
    /** 外购件 */
    PURCHASEDPART("purchase");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
