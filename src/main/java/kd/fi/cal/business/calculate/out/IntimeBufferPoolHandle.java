/*
 * Splits bill entries by queue type. Entries in the in-time queue become cal_intimepool rows
 * tagged with the entity, action and delete flag, and all other entries are grouped per bill for
 * the caller to handle directly. insertIntoPool must run before the two getters, which return the
 * live collections it fills.
 */
package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.process.inner.QueueTypeHelper;

/**
 * 及时核算缓冲池：及时队列的分录写入缓冲池，其余分录由调用方直接处理
 */
public class IntimeBufferPoolHandle {

    private final DynamicObject[] bills;

    private final String entity;

    private final String action;

    /**
     * Copied onto every pool row this handler writes.
     */
    private final boolean isdeletebill;

    /** 未进缓冲池的单据id -> 分录id */
    private final Map<Long, Set<Long>> noInPoolBillEntryIdMap = new HashMap<>(16);

    /** 有分录进缓冲池的单据id */
    private final Set<Long> billids = new HashSet<>(16);

    public IntimeBufferPoolHandle(DynamicObject[] bills, String entity, String action, boolean isdeletebill) {
        this.bills = bills;
        this.entity = entity;
        this.action = action;
        this.isdeletebill = isdeletebill;
    }

    public void insertIntoPool() {
        List<DynamicObject> poolRows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // queuetype is compared with INTIME_QUEUE, so a null or any other value counts as
                // not in-time.
                if (!QueueTypeHelper.INTIME_QUEUE.equals(entry.getString("queuetype"))) {
                    // Grouped by bill id; a bill with entries of both kinds appears both here and
                    // in billids.
                    noInPoolBillEntryIdMap.computeIfAbsent(billId, k -> new HashSet<>(16)).add(entry.getLong("id"));
                    continue;
                }
                DynamicObject poolRow = BusinessDataServiceHelper.newDynamicObject("cal_intimepool");
                poolRow.set("billid", billId);
                poolRow.set("entryid", entry.getLong("id"));
                poolRow.set("entity", entity);
                poolRow.set("action", action);
                poolRow.set("isdeletebill", isdeletebill);
                poolRows.add(poolRow);
                billids.add(billId);
            }
        }
        // All pool rows are saved in one call after every bill is scanned; running insertIntoPool
        // again adds the entries and pool rows a second time.
        SaveServiceHelper.save(poolRows.toArray(new DynamicObject[0]));
    }

    /**
     * Returns the internal map itself, so callers see, and can change, the handler's own state.
     */
    public Map<Long, Set<Long>> getNoInPoolBillEntryIdMap() {
        return noInPoolBillEntryIdMap;
    }

    public Set<Long> getBillids() {
        return billids;
    }
}
