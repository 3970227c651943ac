/*
 * Reads the newBalance parameter anew on each call; when it is unset the result is false.
 */
package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 余额模型：新余额表（cal_bal）或旧余额表（cal_balance）
 */
public class CalBalanceModelHelper {

    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEW_BALANCE);
    }
}
