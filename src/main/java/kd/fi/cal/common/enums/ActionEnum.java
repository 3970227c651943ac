/*
 * Bill actions, each with the string value used to name it.
 */
package kd.fi.cal.common.enums;

/**
 * 单据动作
 */
public enum ActionEnum {
    /** 审核 */
    AUDIT("audit"),
    /** 反审核 */
    UN_AUDIT("unaudit");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
