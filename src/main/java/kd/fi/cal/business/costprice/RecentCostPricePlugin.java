/*
 * Prices cost record entries at total recent cost divided by total recent quantity for their cost
 * account and material, summed over all other dimensions of the recent cost table. doPlugin
 * expects params key "entryIds" to hold a Set<Long>, and context is not read.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * 取价插件：按成本账簿和物料的最新成本（累计成本/累计数量）为成本记录分录取价
 */
public class RecentCostPricePlugin implements IBizPlugin {

    /**
     * @param params entryIds: 待取价成本记录分录id
     * @return 成本记录分录id -> 单价
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object doPlugin(Map<String, Object> params, Object context) {
        Set<Long> entryIds = (Set<Long>) params.get("entryIds");
        Map<String, BigDecimal[]> recentCostMap = new HashMap<>(16);
        // All recent cost rows are read without a filter and summed per "costaccount|material"
        // key; index 0 holds quantity and index 1 holds cost.
        for (DynamicObject row : QueryServiceHelper.query("cal_recentcost", "costaccount,material,recentqty,recentcost", null)) {
            BigDecimal[] qtyCost = recentCostMap.computeIfAbsent(row.getLong("costaccount") + "|" + row.getLong("material"),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            qtyCost[0] = qtyCost[0].add(row.getBigDecimal("recentqty"));
            qtyCost[1] = qtyCost[1].add(row.getBigDecimal("recentcost"));
        }
        Map<Long, BigDecimal> entryPriceMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", "entry.id as entryid,costaccount,entry.material as material",
                new QFilter("entry.id", "in", entryIds).toArray())) {
            BigDecimal[] qtyCost = recentCostMap.get(row.getLong("costaccount") + "|" + row.getLong("material"));
            // Entries with no recent cost data or a total quantity of zero get no price and are
            // left out of the map.
            if (qtyCost != null && qtyCost[0].signum() != 0) {
                // e.g. quantities 3 and 1 with costs 100 and 20 give 120/4 = 30.0000000000, at
                // scale 10 rounded half up.
                entryPriceMap.put(row.getLong("entryid"), qtyCost[1].divide(qtyCost[0], 10, RoundingMode.HALF_UP));
            }
        }
        return entryPriceMap;
    }
}
