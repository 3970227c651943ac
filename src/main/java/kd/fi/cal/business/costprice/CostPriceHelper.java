/*
 * Prices cost record entries by walking a pricing scheme's rows in order. Each row tries only
 * entries still without a price, so earlier rows take priority, and the loop stops once every
 * entry is priced. Facts about the target entries are read once and shared by all rows. Each row
 * uses a fresh helper, either through a pricing plugin or through handlePriceDimension with
 * destination and source datasets. The results are written back by updateCostRecordCost and
 * returned.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * 按取价方案为成本记录取价，并回写成本记录
 */
public class CostPriceHelper extends AbstractCostPriceHelper {

    /**
     * 方案分录按顺序取价，每行只为尚未取到价的分录取价，最后统一回写
     * @param schemeId 取价方案
     * @param costRecordEntryIds 待取价成本记录分录id
     * @return 取价结果
     */
    public List<CostPriceResultInfo> costPrice(long schemeId, Set<Long> costRecordEntryIds) {
        // The scheme's pricedimension and number apply to every one of its entry rows.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "cal_costpricescheme");
        QFilter destFilter = new QFilter("entry.id", "in", costRecordEntryIds);
        Set<Long> costRecordIds = new HashSet<>(16), bizBillIds = new HashSet<>(16), costAccountIds = new HashSet<>(16), materialIds = new HashSet<>(16);
        Set<String> divideBasisSet = new HashSet<>(16), dimensionSet = new HashSet<>(16);
        Map<Long, BigDecimal> entryBaseQtyMap = new HashMap<>(16);
        Map<Long, Integer> entryAmtPrecision = new HashMap<>(16);
        // One row per requested entry; the sets gathered here feed the source lookups and the
        // write-back.
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord", selectFields("dest") + ",entry.baseqty as baseqty,localcurrency.amtprecision as amtprecision", destFilter.toArray())) {
            Long entryId = row.getLong("entryid");
            costRecordIds.add(row.getLong("id"));
            bizBillIds.add(row.getLong("bizbillid"));
            costAccountIds.add(row.getLong("costaccount"));
            materialIds.add(row.getLong("material"));
            // Empty divide bases are not collected.
            if (StringUtils.isNotEmpty(row.getString("dividebasis"))) {
                divideBasisSet.add(row.getString("dividebasis"));
            }
            // 未设置核算维度的分录按空维度取价
            dimensionSet.add(row.getString("caldimension"));
            // The keys of these two maps decide which entries take part; a requested id with no
            // cost record row is never priced.
            entryBaseQtyMap.put(entryId, row.getBigDecimal("baseqty"));
            entryAmtPrecision.put(entryId, row.getInt("amtprecision"));
        }
        // Insertion order keeps the results in the order the prices were found.
        Map<Long, CostPriceResultInfo> resultMap = new LinkedHashMap<>(16);
        for (DynamicObject schemeRow : scheme.getDynamicObjectCollection("entry")) {
            // The entries still unpriced are all entries minus those with a result; e.g. with 5
            // entries and 3 priced by the first row, the second row tries 2.
            Set<Long> needCostPriceEntryIds = new HashSet<>(entryBaseQtyMap.keySet());
            needCostPriceEntryIds.removeAll(resultMap.keySet());
            if (needCostPriceEntryIds.isEmpty()) {
                break;
            }
            // 每行取价使用新的取价对象，作业字段只保存本行的状态
            CostPriceHelper rowHelper = new CostPriceHelper();
            rowHelper.prepareSrcDataSet(schemeRow);
            Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
            // costPricePlugin is read after prepareSrcDataSet. When it is set, the plugin path
            // replaces the dataset path and receives every cost record id, not only those with
            // unpriced entries.
            if (StringUtils.isNotEmpty(rowHelper.costPricePlugin)) {
                rowHelper.handleCostPricePlugin(needCostPriceEntryIds, costRecordIds.toArray(new Long[0]), currentSchemePriceInfoMap);
            } else {
                // The destination dataset covers only the unpriced entries.
                DataSet destDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", selectFields("dest"),
                        new QFilter("entry.id", "in", needCostPriceEntryIds).toArray(), null);
                DataSet srcDataSet = rowHelper.getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, needCostPriceEntryIds, null);
                rowHelper.handlePriceDimension(scheme.getString("pricedimension"), destDataSet, srcDataSet, divideBasisSet, dimensionSet,
                        rowHelper.getCostPriceType(schemeRow), currentSchemePriceInfoMap, scheme.getString("number"));
            }
            // Drops results for entries outside this row's set, so a later row never overwrites a
            // price found earlier.
            currentSchemePriceInfoMap.keySet().retainAll(needCostPriceEntryIds);
            resultMap.putAll(currentSchemePriceInfoMap);
        }
        List<CostPriceResultInfo> results = new ArrayList<>(resultMap.values());
        // Called even when no row priced anything, with an empty result list.
        updateCostRecordCost(bizBillIds, entryBaseQtyMap, entryAmtPrecision, results);
        return results;
    }
}
