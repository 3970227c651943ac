/*
 * Rejects audit of cost adjustment bills that have no entries, or whose book date is before the
 * begin date of their cost account's current period. It reuses the lookup and the date test from
 * CostAdjustBillUnAuditValidator. Each failed check adds its own message, so one bill can receive
 * both.
 */
package kd.fi.cal.opplugin.validator;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 成本调整单审核校验：须有分录，记账日期不能早于成本账簿的当前期间
 */
public class CostAdjustBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Begin dates for all the bills' cost accounts are loaded in one query before the loop.
        Map<Long, Date> beginDateMap = CostAdjustBillUnAuditValidator.getCurrentPeriodBeginDate(getDataEntities());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billNo = bill.getString("billno");
            if (bill.getDynamicObjectCollection("entryentity").isEmpty()) {
                addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("单据编号：【{0}】没有分录，不允许审核。",
                        "CostAdjustBillAuditValidator_0", "fi-cal-opplugin", new Object[0]), billNo));
            }
            // A cost account with no current period found is not blocked by this check.
            if (CostAdjustBillUnAuditValidator.isBeforeCurrentPeriod(bill, beginDateMap)) {
                addErrorMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("单据编号：【{0}】记账日期早于成本账簿当前期间，不允许审核。",
                        "CostAdjustBillAuditValidator_1", "fi-cal-opplugin", new Object[0]), billNo));
            }
        }
    }
}
