/*
 * Serves cost sub-element data. It provides the preset direct-material sub-element and its cost
 * element, and looks up each material's sub-element and element by cost type. It also inserts
 * zero-amount detail rows for cost adjustment entries that have none, and runs SQL roll-ups that
 * set entry amounts to the sum of their detail rows. The insert and the roll-ups run raw SQL on
 * the route from CommonUtils, with one placeholder per id built by marks.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本构成项目：默认直接材料、物料成本项目、成本调整单及成本记录的明细
 */
public class CostElementHelper {

    /** 预置的直接材料成本构成项目 */
    private static final Long DEFAULT_MATERIAL_SUB_ELEMENT_ID = 773175233367685120L;

    /**
     * Returns the constant without a query.
     */
    public static Long getDefalutMaterialId() {
        return DEFAULT_MATERIAL_SUB_ELEMENT_ID;
    }

    /**
     * @return {直接材料成本构成项目, 其成本项目}
     */
    public static Long[] getDefaultMaterialElements() {
        // Takes the first row of the result, so the preset sub-element must exist in
        // cal_bd_costsubelement.
        DynamicObject subElement = QueryServiceHelper.query("cal_bd_costsubelement", "id,costelement",
                new QFilter("id", "=", DEFAULT_MATERIAL_SUB_ELEMENT_ID).toArray()).get(0);
        return new Long[]{subElement.getLong("id"), subElement.getLong("costelement")};
    }

    /**
     * 单据物料的成本项目，key为成本类型|物料，value为{成本构成项目, 成本项目}
     */
    public static Map<String, Long[]> getMaterialCostElement(DynamicObject[] bills) {
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                materialIds.add(entry.getLong("material_id"));
            }
        }
        Map<String, Long[]> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_matcostelement", "costtype,material,costsubelement,costelement",
                new QFilter("material", "in", materialIds).toArray())) {
            // Key example: cost type 2 and material 1001 give "2|1001"; a later row with the same
            // key overwrites an earlier one.
            result.put(row.getLong("costtype") + "|" + row.getLong("material"),
                    new Long[]{row.getLong("costsubelement"), row.getLong("costelement")});
        }
        return result;
    }

    /**
     * 没有费用分录的成本调整单分录，按每个成本构成项目插入一行金额为0的费用分录
     */
    public static void insertCostElements(DynamicObject[] bills) {
        Set<Long> entryIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                entryIds.add(entry.getLong("id"));
            }
        }
        // No entries means there is nothing to insert and no IN list to build.
        if (entryIds.isEmpty()) {
            return;
        }
        try (DataSet detail = DB.queryDataSet(CostElementHelper.class.getName(), CommonUtils.getCalDBRouteKey(),
                "select distinct fentryid from t_cal_costadjust_detail where fentryid in (" + marks(entryIds.size()) + ")", entryIds.toArray())) {
            for (Row row : detail) {
                // Entries with at least one detail row drop out, which leaves only those with
                // none.
                entryIds.remove(row.getLong("fentryid"));
            }
        }
        List<Object[]> params = new ArrayList<>(16);
        // Every sub-element, read with no filter, is paired with every remaining entry: 3
        // sub-elements and 2 entries give 6 rows.
        for (DynamicObject subElement : QueryServiceHelper.query("cal_bd_costsubelement", "id,costelement", null)) {
            for (Long entryId : entryIds) {
                params.add(new Object[]{entryId, subElement.getLong("id"), subElement.getLong("costelement")});
            }
        }
        // One generated id per row, in the same order as params, so ids[i] belongs to
        // params.get(i).
        long[] ids = DB.genLongIds("t_cal_costadjust_detail", params.size());
        List<Object[]> rows = new ArrayList<>(params.size());
        for (int i = 0; i < ids.length; i++) {
            rows.add(new Object[]{ids[i], params.get(i)[0], params.get(i)[1], params.get(i)[2]});
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "insert into t_cal_costadjust_detail (fdetailid, fentryid, fcostsubelementid, fcostelementid, fadjustamt) values (?, ?, ?, ?, 0)", rows);
    }

    /**
     * 成本调整单分录的调整金额 = 其费用分录调整金额之和
     */
    public static void calCostAdjustCost(Long[] entryIds) {
        // The correlated subquery sums per entry, and coalesce turns an entry with no detail rows
        // into 0 rather than null.
        DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_costadjust_entry e set fadjustamt = (select coalesce(sum(d.fadjustamt), 0) "
                + "from t_cal_costadjust_detail d where d.fentryid = e.fentryid) where e.fentryid in (" + marks(entryIds.length) + ")", (Object[]) entryIds);
    }

    /**
     * 成本记录分录的单位实际成本、实际成本 = 其明细之和
     */
    public static void calCostRecordAllCost(Long[] entryIds) {
        // Both columns are plain sums, so the entry's unit cost becomes the sum of its detail
        // rows' unit costs.
        DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_costrecord_entry e set (funitactualcost, factualcost) = (select coalesce(sum(d.funitactualcost), 0), "
                + "coalesce(sum(d.factualcost), 0) from t_cal_costrecord_detail d where d.fentryid = e.fentryid) where e.fentryid in (" + marks(entryIds.length) + ")", (Object[]) entryIds);
    }

    /**
     * Example: a count of 3 gives "?,?,?".
     */
    private static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}
