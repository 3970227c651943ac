/*
 * The constructor caches data in three queries: the period type of each bill's cost account, the
 * non-adjustment periods of those types, and the audited, enabled calc ranges of the bills' calc
 * orgs joined to their range rows. handleBillPeriod and handleBillCalRange then set each bill's
 * period and each entry's missing calc range from these caches without further queries. They can
 * only find matches for cost accounts and calc orgs of the bills passed to the constructor.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * 成本调整单审核：单据期间及分录核算范围
 */
public class CostAdjustBillOpHelper {

    /** 成本账簿id -> 期间类型 */
    private final Map<Long, Long> periodTypeMap = new HashMap<>(16);

    /** 这些期间类型的非调整期间 */
    private final DynamicObjectCollection periods;

    /** 单据核算组织下已审核、可用的核算范围及其范围行，按id排序 */
    private final DynamicObjectCollection calRanges;

    public CostAdjustBillOpHelper(DynamicObject[] bills) {
        Set<Long> costAccountIds = new HashSet<>(16);
        Set<Long> calOrgIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            costAccountIds.add(bill.getLong("costaccount"));
            calOrgIds.add(bill.getLong("calorg"));
        }
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount as costaccount,entry.currentperiod.periodtype as periodtype",
                new QFilter("entry.costaccount", "in", costAccountIds).toArray())) {
            // If one cost account appears in several rows, the last row read wins.
            periodTypeMap.put(row.getLong("costaccount"), row.getLong("periodtype"));
        }
        QFilter periodFilter = new QFilter("periodtype", "in", new HashSet<>(periodTypeMap.values()));
        periodFilter.and("isadjustperiod", "=", false);
        periods = QueryServiceHelper.query("bd_period", "id,periodtype,begindate,enddate", periodFilter.toArray());
        QFilter rangeFilter = new QFilter("calorg", "in", calOrgIds);
        rangeFilter.and("status", "=", "C").and("enable", "=", "1");
        calRanges = QueryServiceHelper.query("cal_bd_calrange", "id,calorg,entry.storageorgunit as storageorgunit,entry.warehouse as warehouse",
                rangeFilter.toArray(), "id");
    }

    /**
     * 单据期间：成本账簿期间类型下包含记账日期的非调整期间
     */
    public void handleBillPeriod(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // An account absent from the map yields 0, which normally matches no loaded period, so
            // the bill keeps its current period.
            long periodType = periodTypeMap.getOrDefault(bill.getLong("costaccount"), 0L);
            // Truncated to midnight so the inclusive begin and end comparison works by day;
            // bookdate must be set.
            Date bookDate = DateUtils.getDayStartTime(bill.getDate("bookdate"));
            for (DynamicObject period : periods) {
                if (period.getLong("periodtype") == periodType && !bookDate.before(period.getDate("begindate"))
                        && !bookDate.after(period.getDate("enddate"))) {
                    bill.set("period", period.getLong("id"));
                    // The first period in query order that contains the day wins; with no match
                    // the period field is left unchanged.
                    break;
                }
            }
        }
    }

    /**
     * 分录没有核算范围的，取核算组织下第一个范围行（库存组织、仓库，为空表示不限）匹配或没有范围行的核算范围
     */
    public void handleBillCalRange(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long calOrg = bill.getLong("calorg");
            long storageOrg = bill.getLong("storageorgunit");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries that already have a calc range keep it.
                if (entry.getLong("calrange") != 0) {
                    continue;
                }
                long warehouse = entry.getLong("warehouse");
                // 没有范围行的核算范围左连接出一行空值，视为不限
                for (DynamicObject range : calRanges) {
                    long rangeStorageOrg = range.getLong("storageorgunit");
                    long rangeWarehouse = range.getLong("warehouse");
                    // Example: range 5 has a row (storage org 11, warehouse 0) and range 7 has no
                    // rows. A bill of storage org 11 with an entry of warehouse 3 gets range 5.
                    // Ranges are sorted by id and the loop breaks on the first match, so the lower
                    // id wins.
                    if (range.getLong("calorg") == calOrg && (rangeStorageOrg == 0 || rangeStorageOrg == storageOrg)
                            && (rangeWarehouse == 0 || rangeWarehouse == warehouse)) {
                        entry.set("calrange", range.getLong("id"));
                        break;
                    }
                }
            }
        }
    }
}
