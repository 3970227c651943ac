/*
 * Adds signed cost adjustment amounts of standard-cost entries to the purchase price difference
 * row with the same eleven dimensions and period, creating the row when none exists. It uses
 * BalanceCalculator's entry query, period code, dimension filter and new-row helper; audit passes
 * +1 and reversal passes -1.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * 采购价差：标准成本法分录的调整金额计入同维度、同期间的采购价差
 */
public class PurPriceDiffCalculator {

    public void updatePurPriceDiff4CostAdjust(Object[] entryIds) {
        update(entryIds, BigDecimal.ONE);
    }

    public void updatePurPriceDiff4CostAdjustDel(Object[] entryIds) {
        update(entryIds, BigDecimal.ONE.negate());
    }

    /**
     * sign为1加上，-1减去；没有价差行时新增
     */
    private void update(Object[] entryIds, BigDecimal sign) {
        // Both conditions apply: the listed entry ids and the standard cost account type; other
        // entries are ignored.
        QFilter filter = new QFilter("entryentity.id", "in", entryIds);
        filter.and("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
        // Without detail there is one row per entry, so adjustamt is the entry total.
        for (DynamicObject entry : BalanceCalculator.queryEntries("cal_costadjustbill", filter, false)) {
            int period = BalanceCalculator.period(entry);
            DynamicObject[] diffs = BusinessDataServiceHelper.load("cal_purpricediff", "diffamt",
                    BalanceCalculator.dimFilter(entry).and("period", "=", period).toArray());
            DynamicObject diff = diffs.length > 0 ? diffs[0] : BalanceCalculator.newRow("cal_purpricediff", entry, period);
            // e.g. diffamt 30, adjustamt 10 and sign -1 give 20; each row is saved on its own.
            diff.set("diffamt", diff.getBigDecimal("diffamt").add(entry.getBigDecimal("adjustamt").multiply(sign)));
            SaveServiceHelper.save(new DynamicObject[]{diff});
        }
    }
}
