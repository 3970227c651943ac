package kd.fi.cal.business.calculate.out;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class IntimeBufferPoolHandle {
    public IntimeBufferPoolHandle(DynamicObject[] bills, String entity, String action, boolean isdeletebill) {
    }

    public void insertIntoPool() {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<Long, Set<Long>> getNoInPoolBillEntryIdMap() {
        throw new UnsupportedOperationException("TODO");
    }

    public Set<Long> getBillids() {
        throw new UnsupportedOperationException("TODO");
    }
}
