package kd.fi.cal.business.balance;

import java.util.Set;

public class BalanceOpInvoker {
    public void setEntity(String entity) {
        throw new UnsupportedOperationException("TODO");
    }

    public void invokeBalOp(Set<Long> billIds, Set<Long> entryIds) {
        throw new UnsupportedOperationException("TODO");
    }

    public void invokeBalReverseOp(Set<Long> billIds, Set<Long> entryIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
