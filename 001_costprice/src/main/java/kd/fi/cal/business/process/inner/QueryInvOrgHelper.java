package kd.fi.cal.business.process.inner;

import java.util.List;
import java.util.Set;

public class QueryInvOrgHelper {
    public List<Long> getCostRecordBillInvOrgIdListByBizBill(Set<Long> bizBillIds) {
        throw new UnsupportedOperationException("TODO");
    }
}
