package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountType4CostAdjustHelper {
    public AccountType4CostAdjustHelper(DynamicObject[] bills) {
    }

    public void handleCalRangeAccountType() {
        throw new UnsupportedOperationException("TODO");
    }
}
