/*
 * Valuation methods with the one-letter codes held in accounttype fields, compared through
 * getValue.
 */
package kd.fi.cal.common.enums;

/**
 * 计价方法
 */
public enum AccountTypeEnum {
    /** 移动平均法 */
    MOVING_AVERAGE("A"),
    /** 先进先出法 */
    FIFO("B"),
    /** 标准成本法 */
    STANDARDCOST("C");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
