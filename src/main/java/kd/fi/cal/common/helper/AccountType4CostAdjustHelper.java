/*
 * Sets each cost adjustment entry's account type from its cal range's account type, in memory
 * only.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本调整单分录的核算范围类别（计价方法）
 */
public class AccountType4CostAdjustHelper {

    private final DynamicObject[] bills;

    public AccountType4CostAdjustHelper(DynamicObject[] bills) {
        this.bills = bills;
    }

    /**
     * 分录计价方法取其核算范围的计价方法
     */
    public void handleCalRangeAccountType() {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject calRange = (DynamicObject) entry.get("calrange");
                // Entries without a cal range keep whatever account type they already had.
                if (calRange != null) {
                    entry.set("accounttype", calRange.getString("accounttype"));
                }
            }
        }
    }
}
