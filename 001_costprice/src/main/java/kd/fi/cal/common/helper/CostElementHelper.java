package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CostElementHelper {
    public static Long getDefalutMaterialId() {
        throw new UnsupportedOperationException("TODO");
    }

    public static Long[] getDefaultMaterialElements() {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<String, Long[]> getMaterialCostElement(DynamicObject[] bills) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void insertCostElements(DynamicObject[] bills) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void calCostAdjustCost(Long[] entryIds) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void calCostRecordAllCost(Long[] entryIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
