package kd.fi.cal.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CostTypeHelper {
    public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills, String[] fields) {
        throw new UnsupportedOperationException("TODO");
    }
}
