/*
 * Returns the distinct storage organizations on cost records of the given business bills, in the
 * order first seen, because the LinkedHashSet drops repeats while keeping order.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询成本记录的库存组织
 */
public class QueryInvOrgHelper {

    /**
     * @param bizBillIds 业务单据id
     * @return 这些业务单据的成本记录上的库存组织
     */
    public List<Long> getCostRecordBillInvOrgIdListByBizBill(Set<Long> bizBillIds) {
        Set<Long> invOrgIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "storageorgunit", new QFilter("bizbillid", "in", bizBillIds).toArray())) {
            invOrgIds.add(row.getLong("storageorgunit"));
        }
        return new ArrayList<>(invOrgIds);
    }
}
