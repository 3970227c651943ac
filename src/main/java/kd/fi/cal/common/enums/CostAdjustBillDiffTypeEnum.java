/*
 * Difference types of a cost adjustment bill; only the actual-cost type, code "B", is defined.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单差异类型
 */
public enum CostAdjustBillDiffTypeEnum {
    /** 调整实际成本 */
    ACT_COST("B");

    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
