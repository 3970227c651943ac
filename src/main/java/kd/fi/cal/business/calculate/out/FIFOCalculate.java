/*
 * Applies cost adjustment amounts of FIFO entries to the FIFO layers of the cost record entries
 * they reference, within one cost account. calculate builds one parameter set per matching entry
 * and runs a single batch update; type "1" adds the amount and any other value subtracts it.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 先进先出法：成本调整单的调整金额计入关联成本记录的入库层
 */
public class FIFOCalculate {

    private final Long[] billIds;

    private final String entity;

    /** 1 审核加上，0 反审核减去 */
    private final String type;

    private final long costAccountId;

    public FIFOCalculate(Long[] billIds, String entity, String type, long costAccountId) {
        this.billIds = billIds;
        this.entity = entity;
        this.type = type;
        this.costAccountId = costAccountId;
    }

    /**
     * 该成本账簿下先进先出法且关联成本记录分录的调整单分录，调整金额加到（或减去）该成本记录分录入库层的实际成本
     */
    public void calculate() {
        // Keeps bills of the given entity in costAccountId, FIFO entries only, and only entries
        // linked to a cost record entry (invbillentryid not 0).
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and("costaccount", "=", costAccountId);
        filter.and("entryentity.accounttype", "=", AccountTypeEnum.FIFO.getValue());
        filter.and("entryentity.invbillentryid", "!=", 0L);
        List<Object[]> params = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "entryentity.invbillentryid as invbillentryid,entryentity.adjustamt as adjustamt", filter.toArray())) {
            BigDecimal amount = row.getBigDecimal("adjustamt");
            // e.g. adjustamt 12.5 with type "0" gives -12.5; the order is amount, cost account,
            // cost record entry, as the SQL expects.
            params.add(new Object[]{"1".equals(type) ? amount : amount.negate(), costAccountId, row.getLong("invbillentryid")});
        }
        // Every layer row with this cost account and cost record entry gets the full amount; an
        // entry with no layer updates nothing.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_fifolayer set factualcost = factualcost + ? where fcostaccountid = ? and fcostrecordentryid = ?", params);
    }
}
