/*
 * Mutable holder for one cost adjustment detail row: its entry id, cost sub-element id, cost
 * element id and adjustment amount, the same four values the detail insert in CostElementHelper
 * writes. All fields start as null, and the setters store values unchecked.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 成本调整单费用分录参数：分录、成本构成项目、成本项目及调整金额
 */
public class CostAdjustDetailParams {
    private BigDecimal adjustAmt;
    private Long entryid;
    private Long costSubElementId;
    private Long costElementId;

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getCostSubElementId() {
        return costSubElementId;
    }

    public void setCostSubElementId(Long costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public void setCostElementId(Long costElementId) {
        this.costElementId = costElementId;
    }
}
