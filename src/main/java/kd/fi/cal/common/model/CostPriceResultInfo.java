/*
 * Holds the pricing outcome for one cost record entry. It records whether pricing succeeded,
 * whether the unit costs came per cost sub-element (detail) or per entry field (summary), and the
 * source scheme number and price name. The unit costs themselves go into the map that matches the
 * pricing kind.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 一条成本记录分录的取价结果
 */
public class CostPriceResultInfo {
    private boolean success;
    private boolean detail;
    /**
     * Primitive, so an unset entry id reads as 0.
     */
    private long entryId;
    private String srcSchemeNum;
    private String srcPriceName;
    /** 明细取价：成本构成项目 -> 单价 */
    private Map<Long, BigDecimal> costSubElementUnitcostMap = new HashMap<>(16);
    /** 汇总取价：分录单价字段 -> 单价 */
    private Map<String, BigDecimal> entryUnitcostMap = new HashMap<>(16);

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getSrcSchemeNum() {
        return srcSchemeNum;
    }

    public void setSrcSchemeNum(String srcSchemeNum) {
        this.srcSchemeNum = srcSchemeNum;
    }

    public String getSrcPriceName() {
        return srcPriceName;
    }

    public void setSrcPriceName(String srcPriceName) {
        this.srcPriceName = srcPriceName;
    }

    /**
     * Returns the live map, so changes made by the caller affect this result.
     */
    public Map<Long, BigDecimal> getCostSubElementUnitcostMap() {
        return costSubElementUnitcostMap;
    }

    /**
     * A second put for the same sub-element replaces the earlier unit cost.
     */
    public void putCostSubElementUnitcostMap(Long costSubElementId, BigDecimal unitCost) {
        costSubElementUnitcostMap.put(costSubElementId, unitCost);
    }

    public Map<String, BigDecimal> getEntryUnitcostMap() {
        return entryUnitcostMap;
    }

    public void putEntryUnitcostMap(String field, BigDecimal unitCost) {
        entryUnitcostMap.put(field, unitCost);
    }
}
