/*
 * Posts each sub-entry's amount of a bill into the new balance table, keyed by a dimension string,
 * the period and the cost sub-element. Each posting is also recorded in cal_bal_sp so it can be
 * reversed exactly. invokeBalOp reuses BalanceCalculator's entry query and period-range logic and
 * adds the amount to the balance row. invokeBalReverseOp reads the recorded postings back,
 * subtracts them and deletes them. setEntity must be called before invokeBalOp, which queries that
 * entity.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 新余额模型：单据费用分录的金额按维度串（keycol）、期间、成本构成项目计入余额表t_cal_bal，并记入t_cal_bal_sp
 */
public class BalanceOpInvoker {

    /** 结转时新余额行取上期行的字段：{新行字段, 上期字段, ...} */
    private static final String[] CARRY = {"baseqty", "baseqty_bal", "actualcost", "actualcost_bal",
            "baseqty_bal", "baseqty_bal", "actualcost_bal", "actualcost_bal"};

    /** 单据实体 */
    private String entity;

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /**
     * 单据（entryIds不为空时仅这些分录）的每行费用分录金额计入余额的本期收入及结存实际成本
     */
    public void invokeBalOp(Set<Long> billIds, Object[] entryIds) {
        // billIds restricts the bills; a non-null entryIds also narrows to those entries, while
        // null keeps every entry of the bills.
        QFilter filter = new QFilter("id", "in", billIds);
        if (entryIds != null) {
            filter.and("entryentity.id", "in", entryIds);
        }
        List<DynamicObject> sps = new ArrayList<>(16);
        // Detail query, so there is one row per sub-entry; rows without a cost sub-element are
        // skipped and never recorded.
        for (DynamicObject row : BalanceCalculator.queryEntries(entity, filter, true)) {
            if (row.get("costsubelement") == null) {
                continue;
            }
            // keycol joins the long ids of all DIMS in order with "_", e.g. ids 1 to 11 give
            // "1_2_3_4_5_6_7_8_9_10_11".
            StringJoiner keycol = new StringJoiner("_");
            for (String dim : BalanceCalculator.DIMS.split(",")) {
                keycol.add(String.valueOf(row.getLong(dim)));
            }
            int period = BalanceCalculator.period(row);
            DynamicObject bal = BalanceCalculator.newRow("cal_bal", row, period);
            bal.set("keycol", keycol.toString());
            bal.set("costsubelement", row.get("costsubelement"));
            // Rows are looked up by keycol and cost sub-element over the period range. The
            // returned row always starts at this period, which lets the reversal match it by exact
            // period. A newly split row takes the earlier row's baseqty_bal and actualcost_bal
            // into both its opening and balance columns, as the CARRY pairs say.
            bal = BalanceCalculator.getPeriodRow(bal, BalanceCalculator.load("cal_bal", new QFilter("keycol", "=", keycol.toString())
                    .and("costsubelement", "=", row.get("costsubelement")), period), CARRY);
            BigDecimal amount = row.getBigDecimal("subamt");
            DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_bal set factualcost_in = factualcost_in + ?, factualcost_bal = factualcost_bal + ? where fid = ?",
                    amount, amount, bal.getPkValue());
            // One record per posted sub-entry, holding the exact key and amount, so a reversal
            // subtracts just what was added.
            DynamicObject sp = BusinessDataServiceHelper.newDynamicObject("cal_bal_sp");
            sp.set("billid", row.get("billid"));
            sp.set("entryid", row.get("entryid"));
            sp.set("keycol", keycol.toString());
            sp.set("period", period);
            sp.set("costsubelement", row.get("costsubelement"));
            sp.set("amount", amount);
            sps.add(sp);
        }
        // All records are saved together after the loop, while the balance updates ran one by one
        // inside it.
        SaveServiceHelper.save(sps.toArray(new DynamicObject[0]));
    }

    /**
     * 从余额中减去单据（entryIds不为空时仅这些分录）记入t_cal_bal_sp的金额，并删除这些记录
     */
    public void invokeBalReverseOp(Set<Long> billIds, Object[] entryIds) {
        QFilter filter = new QFilter("billid", "in", billIds);
        if (entryIds != null) {
            filter.and("entryid", "in", entryIds);
        }
        List<Object[]> balParams = new ArrayList<>(16);
        List<Object[]> spIds = new ArrayList<>(16);
        for (DynamicObject sp : QueryServiceHelper.query("cal_bal_sp", "id,keycol,period,costsubelement,amount", filter.toArray())) {
            // Parameters follow the placeholder order: amount twice, then keycol, period and cost
            // sub-element.
            balParams.add(new Object[]{sp.get("amount"), sp.get("amount"), sp.get("keycol"), sp.get("period"), sp.get("costsubelement")});
            spIds.add(new Object[]{sp.get("id")});
        }
        // Matches by exact period, which is the start of the row that invokeBalOp found or
        // created; the subtraction runs before the records are deleted.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_bal set factualcost_in = factualcost_in - ?, factualcost_bal = factualcost_bal - ? "
                + "where fkeycol = ? and fperiod = ? and fcostsubelementid = ?", balParams);
        // With the records gone, a second reversal of the same bills finds nothing to subtract.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "delete from t_cal_bal_sp where fid = ?", spIds);
    }
}
