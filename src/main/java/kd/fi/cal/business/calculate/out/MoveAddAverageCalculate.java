/*
 * Applies moving-average cost adjustments to the recent cost table. Each sub-entry amount is
 * added, or subtracted when type is not "1", to the row matching eleven bill dimensions plus the
 * cost sub-element. A missing row is inserted with quantity 0 only on the adding path. DIMS and
 * COLS are parallel arrays, so a dimension added to one must go at the same position in the other.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 移动平均法：成本调整单的调整金额计入最新成本
 */
public class MoveAddAverageCalculate {

    /** 最新成本的维度 */
    private static final String[] DIMS = {"calorg", "costaccount", "storageorgunit", "calrange", "material", "owner",
            "warehouse", "location", "lot", "project", "assist", "costsubelement"};

    /** 对应DIMS的最新成本表字段 */
    private static final String[] COLS = {"fcalorg", "fcostaccountid", "fstorageorgunit", "fcalrangeid", "fmaterialid", "fowner",
            "fwarehouse", "flocation", "flot", "fproject", "fassist", "fcostsubelementid"};

    private final Long[] billIds;

    private final String entity;

    /** 1 审核加上，0 反审核减去 */
    private final String type;

    public MoveAddAverageCalculate(Long[] billIds, String entity, String type) {
        this.billIds = billIds;
        this.entity = entity;
        this.type = type;
    }

    /**
     * 移动平均法分录的每行费用分录调整金额加到（或减去）同维度、同成本构成项目的最新成本，审核时没有则新增
     */
    public void calculate4AdjustBill() {
        // Only moving-average entries of the given bills; the select yields one row per sub-entry.
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and("entryentity.accounttype", "=", AccountTypeEnum.MOVING_AVERAGE.getValue());
        String select = "calorg,costaccount,storageorgunit,calrange,material,owner,warehouse,location,lot,project,assist,"
                + "entryentity.subentryentity.costsubelement as costsubelement,entryentity.subentryentity.adjustamt as adjustamt";
        // Builds "fcalorg = ? and fcostaccountid = ? and ... fcostsubelementid = ?", twelve
        // placeholders in COLS order.
        String where = String.join(" = ? and ", COLS) + " = ?";
        for (DynamicObject row : QueryServiceHelper.query(entity, select, filter.toArray())) {
            // Any type other than "1" negates, e.g. 8 becomes -8.
            BigDecimal amount = "1".equals(type) ? row.getBigDecimal("adjustamt") : row.getBigDecimal("adjustamt").negate();
            // Zero amounts are skipped, so they never create a row.
            if (amount.signum() == 0) {
                continue;
            }
            // Slot 0 holds the amount and slots 1 to 12 the dimension ids in DIMS order, matching
            // the SET placeholder followed by the WHERE placeholders.
            Object[] params = new Object[DIMS.length + 1];
            params[0] = amount;
            for (int i = 0; i < DIMS.length; i++) {
                params[i + 1] = row.getLong(DIMS[i]);
            }
            int count = DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_recentcost set frecentcost = frecentcost + ? where " + where, params);
            // Only the adding path inserts; a reversal with no matching row leaves the table
            // unchanged.
            if (count == 0 && "1".equals(type)) {
                // 新增：id、维度、数量0、成本
                Object[] insertParams = new Object[DIMS.length + 2];
                // insertParams has 14 slots: the new id, the 12 dimensions copied from params,
                // then the amount.
                insertParams[0] = DB.genLongIds("t_cal_recentcost", 1)[0];
                System.arraycopy(params, 1, insertParams, 1, DIMS.length);
                insertParams[DIMS.length + 1] = amount;
                // The values clause has one placeholder for the id, twelve for the dimensions, a
                // literal 0 for frecentqty and one placeholder for frecentcost.
                DB.execute(CommonUtils.getCalDBRouteKey(), "insert into t_cal_recentcost (fid," + String.join(",", COLS)
                        + ",frecentqty,frecentcost) values (?," + "?,".repeat(DIMS.length) + "0,?)", insertParams);
            }
        }
    }
}
