/*
 * Ways a cost adjustment bill is created, each with a one-letter stored code and a Chinese display
 * text returned by getDesc.
 */
package kd.fi.cal.common.enums;

/**
 * 成本调整单生成方式
 */
public enum CostAdjustBilCreateTypeEnum {
    HAND("A", "手工新增"),
    END_BAL_BILL("B", "期末余额出单"),
    HAND_IMPORT("C", "手工引入"),
    CAL_OUT_TAILING("D", "核算出库尾差"),
    CAL_OUT_BEFORE_PERIOD("E", "成本核算系统外期初调整");

    private final String value;
    private final String desc;

    CostAdjustBilCreateTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
