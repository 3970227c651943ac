/*
 * Rejects un-audit of cost adjustment bills booked before the begin date of their cost account's
 * current period. The two static helpers are package-private and are also used by
 * CostAdjustBillAuditValidator.
 */
package kd.fi.cal.opplugin.validator;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本调整单反审核校验：记账日期不能早于成本账簿的当前期间
 */
public class CostAdjustBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<Long, Date> beginDateMap = getCurrentPeriodBeginDate(getDataEntities());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (isBeforeCurrentPeriod(bill, beginDateMap)) {
                addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("单据编号：【{0}】记账日期早于成本账簿当前期间，不允许反审核。",
                        "CostAdjustBillUnAuditValidator_0", "fi-cal-opplugin", new Object[0]), bill.getString("billno")));
            }
        }
    }

    /**
     * @return 成本账簿id -> 当前期间的开始日期
     */
    static Map<Long, Date> getCurrentPeriodBeginDate(ExtendedDataEntity[] dataEntities) {
        // Cost account ids go into a set so the query gets each id once.
        Set<Long> costAccountIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            costAccountIds.add(dataEntity.getDataEntity().getLong("costaccount"));
        }
        Map<Long, Date> beginDateMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount as costaccount,entry.currentperiod.begindate as begindate",
                new QFilter("entry.costaccount", "in", costAccountIds).toArray())) {
            // If several rows share a cost account, the last one read wins.
            beginDateMap.put(row.getLong("costaccount"), row.getDate("begindate"));
        }
        return beginDateMap;
    }

    /**
     * The test is strict: a book date one day before the begin date is blocked, while one equal to
     * it passes. An account missing from the map is never blocked.
     */
    static boolean isBeforeCurrentPeriod(DynamicObject bill, Map<Long, Date> beginDateMap) {
        Date beginDate = beginDateMap.get(bill.getLong("costaccount"));
        // The book date is not truncated to the day and must be set.
        return beginDate != null && bill.getDate("bookdate").before(beginDate);
    }
}
