package kd.fi.cal.business.balance;

import kd.bos.algo.DataSet;

public class BalanceCalculator {
    public void updateBalance4CostAdjust(Object[] entryIds) {
        throw new UnsupportedOperationException("TODO");
    }

    public void updateBalance4CostAdjustDel(Object[] entryIds) {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSet getCostAdjustsBalance(Object[] billIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
