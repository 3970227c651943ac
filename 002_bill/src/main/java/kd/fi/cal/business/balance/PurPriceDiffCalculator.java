package kd.fi.cal.business.balance;

public class PurPriceDiffCalculator {
    public void updatePurPriceDiff4CostAdjust(Object[] entryIds) {
        throw new UnsupportedOperationException("TODO");
    }

    public void updatePurPriceDiff4CostAdjustDel(Object[] entryIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
