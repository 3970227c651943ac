/*
 * Posts cost adjustment bill amounts into the old balance table. An entry's adjustment goes to the
 * balance row for its dimensions and period, and each sub-entry's amount goes to that row's detail
 * line for the same cost sub-element. Balance rows cover a period range [period, endperiod). When
 * an entry's period falls inside a row that began earlier, getPeriodRow splits that row at this
 * period, and getBalanceId copies the earlier row's detail lines onto the new row. The static
 * helpers and DIMS are shared with BalanceOpInvoker and PurPriceDiffCalculator, and audit and its
 * reversal differ only in the sign passed to update.
 */
package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 核算余额表（旧余额模型）：成本调整单的调整金额计入余额表
 */
public class BalanceCalculator {

    /** 余额维度：单据头的核算组织、成本账簿、库存组织，其余取自分录 */
    static final String DIMS = "calorg,costaccount,storageorgunit,calrange,material,owner,warehouse,location,lot,project,assist";

    /** 结转时新余额行取上期行的字段：{新行字段, 上期字段, ...} */
    private static final String[] CARRY = {"periodbeginqty", "periodendqty", "periodbeginactualcost", "periodendactualcost",
            "periodendqty", "periodendqty", "periodendactualcost", "periodendactualcost"};

    /**
     * Audit direction: adds each entry's adjustment amount to its balance row and to the row's
     * detail lines.
     */
    public void updateBalance4CostAdjust(Object[] entryIds) {
        update(entryIds, BigDecimal.ONE);
    }

    /**
     * Reversal takes the same path with sign -1, so an amount of 100 posted earlier is taken off
     * as -100.
     */
    public void updateBalance4CostAdjustDel(Object[] entryIds) {
        update(entryIds, BigDecimal.ONE.negate());
    }

    /**
     * 每行分录一行：单据、分录、调整金额及其维度和期间对应的余额表id
     */
    public DataSet getCostAdjustsBalance(Object[] billIds) {
        // The class name serves as the algo key for both dataset queries.
        String key = getClass().getName();
        // Gives one row per bill entry; the select turns periodyear and periodnumber into the same
        // year*100+number code the balance's period holds, e.g. 2024 and 3 give 202403.
        DataSet bills = QueryServiceHelper.queryDataSet(key, "cal_costadjustbill", "id as costadjustbillid,billno as costadjustbillno,"
                        + "entryentity.adjustamt as adjustamt,entryentity.id as entryid,period.periodyear as periodyear,period.periodnumber as periodnumber," + DIMS,
                new QFilter("id", "in", billIds).toArray(), null)
                .select("costadjustbillid,costadjustbillno,adjustamt,entryid,periodyear*100+periodnumber as period," + DIMS);
        // Inner join on period and every DIMS field: an entry is kept only when a balance row
        // starts exactly at its period with all eleven dimensions equal; the balance side is read
        // without a filter.
        JoinDataSet join = bills.join(QueryServiceHelper.queryDataSet(key, "cal_balance", "id as balanceid,period," + DIMS, null, null), JoinType.INNER)
                .on("period", "period");
        for (String dim : DIMS.split(",")) {
            join.on(dim, dim);
        }
        // The first array picks fields from the bill side and the second takes balanceid from the
        // balance side.
        return join.select(new String[]{"costadjustbillid", "costadjustbillno", "adjustamt", "entryid"}, new String[]{"balanceid"}).finish();
    }

    /**
     * 分录调整金额（sign为1加上，-1减去）计入余额表的本期收入及期末实际成本，费用分录计入同成本构成项目的明细行
     */
    private void update(Object[] entryIds, BigDecimal sign) {
        // Entry id -> balance id, so each entry's header amount is posted once even though the
        // detail query repeats the entry fields on every sub-entry row.
        Map<Long, Long> entryBalIds = new HashMap<>(16);
        for (DynamicObject row : queryEntries("cal_costadjustbill", new QFilter("entryentity.id", "in", entryIds), true)) {
            Long balId = entryBalIds.get(row.getLong("entryid"));
            if (balId == null) {
                // On an entry's first row, the balance row is found or created by carry-forward,
                // and the signed adjustment is then added to both period-in and period-end actual
                // cost.
                balId = getBalanceId(row);
                entryBalIds.put(row.getLong("entryid"), balId);
                // e.g. adjustamt 50 with sign -1 gives -50, lowering both columns by 50.
                BigDecimal amt = row.getBigDecimal("adjustamt").multiply(sign);
                DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_balance set fperiodinactualcost = fperiodinactualcost + ?, "
                        + "fperiodendactualcost = fperiodendactualcost + ? where fid = ?", amt, amt, balId);
            }
            // Rows with no cost sub-element get only the header update.
            if (row.get("costsubelement") == null) {
                continue;
            }
            BigDecimal amt = row.getBigDecimal("subamt").multiply(sign);
            // Updates the detail line for this balance row and cost sub-element; when no line
            // matches (count 0), inserts one with a fresh id holding the amount as both period-in
            // and period-end cost.
            if (DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_balance_detail set fsub_periodinactualcost = fsub_periodinactualcost + ?, "
                    + "fsub_periodendactualcost = fsub_periodendactualcost + ? where fid = ? and fcostsubelementid = ?", amt, amt, balId, row.get("costsubelement")) == 0) {
                DB.execute(CommonUtils.getCalDBRouteKey(), "insert into t_cal_balance_detail (fentryid, fid, fcostsubelementid, fsub_periodinactualcost, "
                        + "fsub_periodendactualcost) values (?, ?, ?, ?, ?)", DB.genLongIds("t_cal_balance_detail", 1)[0], balId, row.get("costsubelement"), amt, amt);
            }
        }
    }

    /**
     * 分录维度在单据期间的余额表id，结转上期行时明细行一并结转
     */
    private Long getBalanceId(DynamicObject entry) {
        int period = period(entry);
        // Loads balance rows with the same eleven dimensions whose [period, endperiod) range
        // contains the entry period; only the first one found is used.
        DynamicObject[] bals = load("cal_balance", dimFilter(entry), period);
        // Returns the row starting at this period, a new saved row carried forward from bals[0],
        // or a new empty row when nothing covers the period.
        DynamicObject bal = getPeriodRow(newRow("cal_balance", entry, period), bals, CARRY);
        // A non-empty bals whose first element differs from the returned row means a split
        // happened. The earlier row's detail lines are then copied, with begin and end quantity
        // and cost all taken from the earlier line's end values.
        if (bals.length > 0 && bal != bals[0]) {
            List<Object[]> params = new ArrayList<>(16);
            for (DynamicObject detail : bals[0].getDynamicObjectCollection("entryentity")) {
                // Each copy gets a new detail id, and the earlier detail line is picked by its own
                // entry id.
                params.add(new Object[]{DB.genLongIds("t_cal_balance_detail", 1)[0], bal.getPkValue(), detail.getPkValue()});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "insert into t_cal_balance_detail (fentryid, fid, fcostsubelementid, fsub_periodbeginqty, "
                    + "fsub_periodbeginactualcost, fsub_periodendqty, fsub_periodendactualcost) select ?, ?, fcostsubelementid, fsub_periodendqty, "
                    + "fsub_periodendactualcost, fsub_periodendqty, fsub_periodendactualcost from t_cal_balance_detail where fentryid = ?", params);
        }
        return (Long) bal.getPkValue();
    }

    /**
     * 从数据库读取成本调整单分录的维度、期间（periodyear、periodnumber）及调整金额，detail时每行费用分录一行（costsubelement、subamt）
     */
    static DynamicObjectCollection queryEntries(String entity, QFilter filter, boolean detail) {
        // With detail false this gives one row per entry. With detail true it gives one row per
        // sub-entry and repeats the bill and entry fields, so callers must expect the same entryid
        // more than once.
        return QueryServiceHelper.query(entity, "id as billid," + DIMS + ",period.periodyear as periodyear,period.periodnumber as periodnumber,"
                + "entryentity.id as entryid,entryentity.adjustamt as adjustamt" + (detail ? ",entryentity.subentryentity.costsubelement as costsubelement,"
                + "entryentity.subentryentity.adjustamt as subamt" : ""), filter.toArray());
    }

    /** 期间号：年*100+期 */
    static int period(DynamicObject entry) {
        // e.g. periodyear 2024 and periodnumber 11 give 202411; codes sort in time order as long
        // as periodnumber is below 100.
        return entry.getInt("periodyear") * 100 + entry.getInt("periodnumber");
    }

    /** 维度相等的过滤条件 */
    static QFilter dimFilter(DynamicObject entry) {
        String[] dims = DIMS.split(",");
        // Every DIMS field, header fields included, must equal the entry's value read as a long
        // id.
        QFilter filter = new QFilter(dims[0], "=", entry.getLong(dims[0]));
        for (int i = 1; i < dims.length; i++) {
            filter.and(dims[i], "=", entry.getLong(dims[i]));
        }
        return filter;
    }

    /** 取分录维度和期间的新行（未保存） */
    static DynamicObject newRow(String entity, DynamicObject entry, int period) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String dim : DIMS.split(",")) {
            // Dimension values are copied as read from the entry row, and the row has no saved
            // state until getPeriodRow saves it.
            row.set(dim, entry.get(dim));
        }
        row.set("period", period);
        return row;
    }

    /** 覆盖期间的余额行（period <= 期间 < endperiod） */
    static DynamicObject[] load(String entity, QFilter filter, int period) {
        // Keeps rows where period <= target < endperiod, e.g. a row 202401..202405 covers 202403
        // but not 202405; only id, period and endperiod are selected.
        return BusinessDataServiceHelper.load(entity, "id,period,endperiod", filter.and("period", "<=", period).and("endperiod", ">", period).toArray());
    }

    /**
     * 覆盖期间的行本期开始时返回该行；否则保存新行：由上期行结转（上期行止于本期，新行按carry取其字段），没有上期行时为空行
     */
    static DynamicObject getPeriodRow(DynamicObject row, DynamicObject[] rows, String... carry) {
        int period = row.getInt("period");
        // Only rows[0] is consulted; if it already starts at this period it is returned unchanged
        // and nothing is saved.
        if (rows.length > 0 && rows[0].getInt("period") == period) {
            return rows[0];
        }
        // 999912 is the open end used when no earlier row exists.
        row.set("endperiod", 999912);
        if (rows.length > 0) {
            // The new row takes the earlier row's end so the ranges stay contiguous:
            // 202401..999912 split at 202403 becomes 202401..202403 and 202403..999912.
            row.set("endperiod", rows[0].get("endperiod"));
            // carry is read in pairs: carry[i] is set on the new row from field carry[i+1] of the
            // earlier row.
            for (int i = 0; i < carry.length; i += 2) {
                row.set(carry[i], rows[0].get(carry[i + 1]));
            }
            rows[0].set("endperiod", period);
        }
        // The new row is saved first, then the shortened earlier row; with no earlier row the
        // second save gets an empty array.
        SaveServiceHelper.save(new DynamicObject[]{row});
        SaveServiceHelper.save(rows);
        return row;
    }
}
