package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CostAdjustBillOpHelper {
    public CostAdjustBillOpHelper(DynamicObject[] bills) {
    }

    public void handleBillPeriod(DynamicObject[] bills) {
        throw new UnsupportedOperationException("TODO");
    }

    public void handleBillCalRange(DynamicObject[] bills) {
        throw new UnsupportedOperationException("TODO");
    }
}
