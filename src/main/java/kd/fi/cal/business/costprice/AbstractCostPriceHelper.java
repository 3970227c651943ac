/*
 * Fetches reference unit costs for cost record entries according to a configured pricing scheme
 * and writes them back to the cost records and their detail rows. The constructor reads
 * configuration once: the price library, the pricing types, each enabled cost account's current
 * period, and the calc ranges that have entries. It also builds the extra dimension field lists.
 * For each scheme row, prepareSrcDataSet must run first, because it sets the current-job fields
 * that every later step reads: source entity, detail flag, source variables and the
 * source-to-destination expression. getSrcDataSet then loads the source rows. handlePriceDimension
 * joins them to destination rows, and handleCostPriceResults reduces and evaluates the result into
 * one CostPriceResultInfo per entry id; a plugin scheme goes through handleCostPricePlugin
 * instead. updateCostRecordCost finally persists the successful results.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.process.inner.QueryInvOrgHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * @Description 取价抽象类<br>此类用于存储多个取价任务都会使用的属性和方法
 */
@SuppressWarnings("unchecked")
public class AbstractCostPriceHelper {

    /** 日志 */
    private static Log log = LogFactory.getLog(AbstractCostPriceHelper.class);

    /** 取价方案主键 */
    private static final long costPricePageId = 752057291171328000L;

    /** 取价方案价格库主键 */
    private static final long priceLibPageId = 747819409392815104L;

    /** 参加取数字段 */
    private StringBuilder cal_balance_ex = new StringBuilder();
    /**
     * Extra dimension fields for cost record selects, filled by the constructor with one ",dim" or
     * ",entryname.dim as dim" piece per non-default dimension. selectFields appends it to the
     * "dest" and "cal_costrecord_subentity" lists.
     */
    private StringBuilder cal_costrecord_ex = new StringBuilder();
    /**
     * Same kind of extra dimension list as the one above, built against the cost adjustment bill
     * metadata and appended to the "costadjustbilldest" select list.
     */
    private StringBuilder cal_costadjustbill_ex = new StringBuilder();

    /** 价格库信息<pricenum, DynamicObject> */
    protected Map<String, DynamicObject> priceLibMap = new HashMap<>(32);

    /** 取价类型集合 */
    protected Map<String, DynamicObject> costPriceTypeMap = new HashMap<>(16);

    /** 成本账簿当前期间 */
    private Map<Long, Long> costAccountPeriodIdMap = new HashMap<>(16);

    /** 成本账簿期间结束日期 */
    private Map<Long, Date> costAccountPeriodEndDateMap = new HashMap<>(16);

    /** 成本账簿期间类型 */
    private Map<Long, Long> costAccountPeriodTypeMap = new HashMap<>(16);
    
    /** 成本账簿当前期间年期转换为整型 */
    private Map<Long, Integer> costAccountPeriodIntMap = new HashMap<>(16);

    /** 不为空的核算范围条件 */
    private String notEmptyCalRangeFilterStr = "1 = 1";

    /** 作业-实体编码 */
    private String currentEntityTypeNum = null;

    /** 作业-明细标志 */
    private boolean currentIsDetail = false;

    /** 作业-所包含的成本构成项目 */
    private Set<Long> currentSubElements = new HashSet<>(16);

    /** 作业-源取价变量 */
    protected String currentSrcVarsStr = null;

    /** 作业-目标变量 */
    private Set<String> currentDestVars = new HashSet<>(16);

    /** 作业-源变量到目标变量的映射 */
    private String currentSrcExt2DestVarStr = null;

    /** 作业-取价信息 */
    private DynamicObject currentCostPriceType = null;

    /** 取价方案下明细取价插件 */
    protected String costPricePlugin = null;

    /** 取价方案名 */
    private String currentCostPriceTypeName = null;

    /**
     * 更新成本明细单价成本、金额成本
     */
    private static final String detailUpdateSql = "update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ? where fentryid = ? and fcostsubelementid = ?";

    /** 直接材料成本构成项目id. */
    private Long costSubElementId = CostElementHelper.getDefalutMaterialId();

    /**
     * Entry fields loaded by updateCostEntry. Each unit field has a matching amount field whose
     * name is the unit field without its "unit" prefix, which is how updateCostEntry finds the
     * amount to recalculate.
     */
    private static final String entryUpdateSelectFields = "entry.id,entry.baseqty,entry.unitmaterialcost,entry.materialcost,entry.unitfee,entry.fee,entry.unitprocesscost,entry.processcost,entry.unitmanufacturecost,entry.manufacturecost,entry.unitresource,entry.resource,entry.unitactualcost,entry.actualcost";

    /** 源取价分割正则 */
    private static final String splitReg = "[\\+\\-\\*\\/\\(\\)]";
    /** 表达式中变量的匹配正则，aa为变量占位 */
    private String replaceReg = "^aa(?=[\\)*\\+\\-\\*\\/])|(?<=[(\\+\\-\\*\\/])aa(?=[\\)*\\+\\-\\*\\/])|(?<=[\\+\\-\\*\\/])aa$|^aa$";

    /** 是否使用新的余额表 */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Runs several queries and metadata lookups, so each instance carries its configuration
     * snapshot. The maps filled here are read by every later step without being reloaded.
     */
    public AbstractCostPriceHelper() {
        // 拼接非默认的维度字段
        // 获取所有的维度
        String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
        // The divide-basis and calc-dimension settings are comma-separated field names. Joining
        // them with a comma gives one flat list of every dimension the configuration uses.
        String caldimensionStr = CommonSettingHelper.getCalDimensionStr();
        String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");
        // 获取单据的维度
        MainEntityType costRecordDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        // Metadata for both bill types tells, per dimension, whether the field lives on an entry.
        // Entry fields need a qualified path in a select.
        MainEntityType costAdjustDataEntity = EntityMetadataCache.getDataEntityType("cal_costadjustbill");
        // 默认维度
        List<String> calDimList = Arrays.asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));
        for (String dim : calRealDims) {
            // Only a non-default dimension adds a field. The balance list gets it bare, because
            // balance fields are flat.
            if (!calDimList.contains(dim)) {
                // 余额表直接逗号拼接
                this.cal_balance_ex.append(",").append(dim);
                // 成本记录单
                IDataEntityProperty costRecordEntity = costRecordDataEntity.findProperty(dim);
                // For an entry-level field the path is qualified and aliased back to the bare
                // name, so joins and groupings can use the plain dimension name. For example, a
                // dimension xyz on entry "entry" yields ",entry.xyz as xyz".
                if (costRecordEntity != null && costRecordEntity.getParent() instanceof EntryType) {
                    this.cal_costrecord_ex.append(",").append(costRecordEntity.getParent().getName()).append(".").append(dim).append(" as ").append(dim);
                } else {
                    // Header fields, and names the metadata does not know, are appended
                    // unqualified.
                    this.cal_costrecord_ex.append(",").append(dim);
                }
                // 成本调整单
                IDataEntityProperty costAdjustEntity = costAdjustDataEntity.findProperty(dim);
                // Same qualification rule as for the cost record, applied to the cost adjustment
                // bill's own entry structure.
                if (costAdjustEntity != null && costAdjustEntity.getParent() instanceof EntryType) {
                    this.cal_costadjustbill_ex.append(",").append(costAdjustEntity.getParent().getName()).append(".").append(dim).append(" as ").append(dim);
                } else {
                    // Adjustment-bill header or unknown field is appended as is.
                    this.cal_costadjustbill_ex.append(",").append(dim);
                }
            }
        }
        // 获取价格库
        QFilter priceLibFilter = new QFilter("id", QCP.equals, priceLibPageId);
        // Each price library entry carries its expression (priceexp_tag), its detail flag and its
        // cost sub-element. These rows are what prepareSrcDataSet resolves source and destination
        // price numbers against.
        DynamicObjectCollection priceLibs = QueryServiceHelper.query("cal_pricelib", "entry.id,entry.pricenum,entry.pricename,entry.isdetail,entry.costsubelement,entry.priceexp_tag", priceLibFilter.toArray());
        for (DynamicObject dynamicObject : priceLibs) {
            // Keyed by price number; if a number repeats, the last row read wins.
            priceLibMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
        }
        // 获取取价方案
        QFilter costPriceFilter = new QFilter("id", QCP.equals, costPricePageId);
        // Pricing types give the source entity, the bill filter, the optional plugin class, the
        // number of earlier periods and the type code (A, B or C) that drives filtering and
        // reduction later.
        DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice", "entry.pricenum,entry.entityobject.number,entry.billfilter_tag,entry.priceplugin.plugin,entry.beforeperiod, entry.type", costPriceFilter.toArray());
        for (DynamicObject dynamicObject : costPrices) {
            // Keyed by price number, the same key a scheme row stores in its "costprice" field.
            costPriceTypeMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
        }
        // 获取系统控制表中启用的成本账簿及其当前期间
        QFilter costAccountPeriodFilter = new QFilter("entry.isenabled", "=", true);
        // Only enabled accounts with a real current period enter the period maps. Any other
        // account gets a match-nothing filter in the balance filters.
        costAccountPeriodFilter.and("entry.currentperiod", "!=", 0L);
        costAccountPeriodFilter.and("entry.currentperiod", "is not null", null);
        // Period year and number are read alongside the period id, so the current period can be
        // turned into the integer form the balance table compares against.
        DynamicObjectCollection costAccountPeriods = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount,entry.currentperiod,entry.currentperiod.enddate,entry.currentperiod.periodtype,entry.currentperiod.periodyear,entry.currentperiod.periodnumber", costAccountPeriodFilter.toArray());
        for (DynamicObject dynamicObject : costAccountPeriods) {
            Long costAccountId = dynamicObject.getLong("entry.costaccount");
            Long periodId = dynamicObject.getLong("entry.currentperiod");
            Date periodEndDate = dynamicObject.getDate("entry.currentperiod.enddate");
            Long periodType = dynamicObject.getLong("entry.currentperiod.periodtype");
            // Encodes the period as year*100+number; for example, period number 7 appends 07 to
            // the year. The result sorts in period order as long as period numbers stay below 100.
            int curPeriodInt = dynamicObject.getInt("entry.currentperiod.periodyear")*100+dynamicObject.getInt("entry.currentperiod.periodnumber");
            // All four maps share the cost account id as key and are filled together, so an
            // account is either present in all of them or in none.
            costAccountPeriodIdMap.put(costAccountId, periodId);
            costAccountPeriodEndDateMap.put(costAccountId, periodEndDate);
            costAccountPeriodTypeMap.put(costAccountId, periodType);
            costAccountPeriodIntMap.put(costAccountId, curPeriodInt);
        }
        // 收集存在分录的核算范围（含0），用于拆分核算范围为空与不为空的数据
        QFilter calRangeFilter = new QFilter("status", "=", "C");
        // Only audited ("C") and enabled calc ranges are considered when deciding which ranges
        // count as non-empty.
        calRangeFilter.and("enable", "=", "1");
        Map<Object, DynamicObject> calrangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", calRangeFilter.toArray());
        Set<Long> notEmptyCalRangeIds = new HashSet<>(16);
        // Id 0 is placed in the non-empty set, so rows without a calc range fall into the first
        // split group in getDimJoinDataSet and match on calrange 0.
        notEmptyCalRangeIds.add(0L);
        for (DynamicObject info : calrangeMap.values()) {
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            if (entry != null && entry.size() > 0) {
                // A range counts as non-empty only when its "entry" collection holds at least one
                // row.
                notEmptyCalRangeIds.add(info.getLong("id"));
            }
        }
        // Kept as a filter string because DataSet.splitByFilter takes string expressions. Rows
        // whose calrange is in the set land in index 0, all others in index 1.
        notEmptyCalRangeFilterStr = new QFilter("calrange", "in", notEmptyCalRangeIds).toString();
    }

    /**
     * 准备取价方案下的新增信息
     */
    protected void prepareSrcDataSet(DynamicObject schemeRow) {
        // 取价方案
        String costPriceNum = schemeRow.getString("costprice");
        // 取价方案类型
        this.currentCostPriceType = costPriceTypeMap.get(costPriceNum);
        // 实体
        this.currentEntityTypeNum = currentCostPriceType.getString("entry.entityobject.number");

        // 获取方案下的取价插件，若存在，则走插件取价的逻辑
        this.costPricePlugin = currentCostPriceType.getString("entry.priceplugin.plugin");
        // A plugin scheme only records its display name and returns. The expression fields keep
        // whatever the previous scheme set; handleCostPricePlugin does not read them.
        if (StringUtils.isNotEmpty(costPricePlugin)) {
            this.currentCostPriceTypeName = schemeRow.getString("pricedisplay");
            return;
        }

        // 特殊处理当源是成本记录明细的情况
        if ("cal_costrecord".equals(currentEntityTypeNum)) {
            // Cost record sources are queried at entry level, and every later branch compares
            // against "cal_costrecord_subentity", so this rename must happen before any of them.
            this.currentEntityTypeNum = "cal_costrecord_subentity";
        }
        // 源取价字段串（一个或多个）
        String srcPrices = schemeRow.getString("srcprice");
        // 目标字段串（一个或多个）
        String destPrices = schemeRow.getString("destprice");
        // 取价字段集合
        List<String> srcNumbers = new ArrayList<>(Arrays.asList(srcPrices.split(",")));
        // List.remove(Object) drops one empty string, such as the one a leading comma produces in
        // split.
        srcNumbers.remove("");// 移除空元素
        // 目标字段集合
        List<String> destNumbers = new ArrayList<>(Arrays.asList(destPrices.split(",")));
        destNumbers.remove("");// 移除空元素
        // 取价为明细
        DynamicObject prices = priceLibMap.get(srcNumbers.get(0));
        // The detail flag comes from the first source price only, and decides the shape of the
        // whole job.
        this.currentIsDetail = prices.getBoolean("entry.isdetail");
        // In detail mode only the first source and first destination expression define the
        // calculation. The remaining source numbers only add cost sub-elements to fetch.
        if (currentIsDetail) {
            // 表达式取第一个
            DynamicObject srcPrice = priceLibMap.get(srcNumbers.get(0));
            DynamicObject destPrice = priceLibMap.get(destNumbers.get(0));
            String srcPriceExp = srcPrice.getString("entry.priceexp_tag");
            String destPriceExp = destPrice.getString("entry.priceexp_tag");
            // getSrcVars runs after currentIsDetail is set, because that flag decides whether
            // variables get the "entry." prefix.
            this.currentSrcVarsStr = String.join(",", getSrcVars(srcPriceExp));
            // The detail expression is used raw, without getRealExp, because the detail source
            // queries alias their columns to bare names such as unitactualcost.
            this.currentSrcExt2DestVarStr = srcPriceExp + " as " + destPriceExp;
            // 明细的时候可能有多个成本构成项目
            for (String string : srcNumbers) {
                // Every listed source price contributes its sub-element, so one detail job can
                // fetch several cost components per entry.
                srcPrice = priceLibMap.get(string);
                Long subElement = srcPrice.getLong("entry.costsubelement");
                this.currentSubElements.add(subElement);
            }

        } else {
            // Summary mode pairs source i with destination i, so the destination list needs at
            // least as many elements as the source list.
            int size = srcNumbers.size();
            Set<String> srcVarSet = new HashSet<>(16);
            StringBuilder srcExp2DestStrBuilder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                DynamicObject srcPrice = priceLibMap.get(srcNumbers.get(i));
                DynamicObject destPrice = priceLibMap.get(destNumbers.get(i));
                String srcPriceExp = srcPrice.getString("entry.priceexp_tag");
                // Trimmed because the destination name is later read as a column name from each
                // result row in handleCostPriceResults.
                String destPriceVar = destPrice.getString("entry.priceexp_tag").trim();
                // The set merges variables shared by several expressions, so each column is
                // selected once.
                srcVarSet.addAll(getSrcVars(srcPriceExp));
                this.currentDestVars.add(destPriceVar);
                // Each pair becomes "realExpression as destVar,". For example, a cost record
                // source "unitfee" paired with destination "unitfee" gives "entry.unitfee as
                // unitfee,".
                srcExp2DestStrBuilder.append(getRealExp(srcPriceExp)).append(" as ").append(destPriceVar).append(",");
            }
            this.currentSrcVarsStr = String.join(",", srcVarSet);
            // Drops the trailing comma; this needs at least one source number, otherwise substring
            // gets a negative end.
            this.currentSrcExt2DestVarStr = srcExp2DestStrBuilder.substring(0, srcExp2DestStrBuilder.length() - 1);
        }
        this.currentCostPriceTypeName = schemeRow.getString("pricedisplay");
    }

    /**
     * 处理取价插件
     * @param needCostPriceEntryIds 待取价成本记录分录id
     * @param costRecordIds 待取价成本记录id
     * @param currentSchemePriceInfoMap 取价结果
     */
    protected void handleCostPricePlugin(Set<Long> needCostPriceEntryIds, Long[] costRecordIds,
                                         Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap) {
        // The plugin class is instantiated by reflection on every call, from the name
        // prepareSrcDataSet stored.
        IBizPlugin plugin = getProcessByName(costPricePlugin);
        Map<String, Object> pluginParams = new HashMap<>(4);
        // The plugin receives the entry ids and cost record ids under these two keys. The second
        // doPlugin argument is null.
        pluginParams.put("entryIds", needCostPriceEntryIds);
        pluginParams.put("costRecordIds", costRecordIds);
        // 执行取价插件
        log.info("取价插件开始共" + needCostPriceEntryIds.size() + "条分录");
        // The plugin must return a map from entry id to unit price. Every key becomes a successful
        // detail result.
        Map<Long, BigDecimal> entryid2PriceMap = (Map<Long, BigDecimal>) plugin.doPlugin(pluginParams, null);
        log.info("取价插件取值为" + entryid2PriceMap );
        // 将各分录对应的取价结果封装为CostPriceResultInfo，并收集返回
        for (Map.Entry<Long, BigDecimal> entryid2Price : entryid2PriceMap.entrySet()) {
            Long entryId = entryid2Price.getKey();
            BigDecimal price = entryid2Price.getValue();
            CostPriceResultInfo costPriceResultInfo = new CostPriceResultInfo();
            // Put replaces any earlier result for the same entry in this scheme's map.
            currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
            costPriceResultInfo.setSuccess(true);
            // Marked as detail, so updateCostRecordCost writes the price through the detail update
            // statement and the entry totals are then recalculated.
            costPriceResultInfo.setDetail(true);
            costPriceResultInfo.setEntryId(entryId);
            // The scheme number recorded is the plugin class name, not the scheme row's number.
            costPriceResultInfo.setSrcSchemeNum(costPricePlugin);
            costPriceResultInfo.setSrcPriceName(this.currentCostPriceTypeName);
            // 插件取价结果记到固定的成本构成项目上
            costPriceResultInfo.putCostSubElementUnitcostMap(costSubElementId, price);
        }
    }

    /**
     * Loads the class by its fully-qualified name and calls its no-argument constructor. Each of
     * the three checked reflection failures is rethrown as a KDBizException carrying the original
     * message.
     */
    public static IBizPlugin getProcessByName(String className) {
        try {
            Class<IBizPlugin> process = (Class<IBizPlugin>) Class.forName(className);
            return process.newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        } catch (InstantiationException e) {
            throw new KDBizException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Picks the join keys from the scheme's price dimension. "A" joins on account and material
     * only. "B" joins once per divide basis. Any other value joins once per divide-basis and
     * dimension pair. Each join result goes to handleCostPriceResults, which adds to the same
     * result map.
     */
    protected void handlePriceDimension(String priceDimension, DataSet destCostRecordDS, DataSet srcDataSet,
                                        Set<String> divideBasisStrSet, Set<String> dimensionStrSet, String costPriceType, Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, String schemeNum) {
        // Held outside the try so the finally block can close whatever datasets are still
        // referenced when the method exits.
        DataSet srcDSCopy = null, dataSet = null, destDSCopy = null;
        try {
            // 汇总取价
            if ("A".equals(priceDimension)) {
                // Destination columns contribute only entryid; source columns supply srcentryid,
                // the two dates, costsubelement and every source variable that
                // handleCostPriceResults evaluates.
                dataSet = destCostRecordDS.join(srcDataSet, JoinType.INNER).on("costaccount", "costaccount").on("material", "material").select(new String[]{"entryid"}, ("srcentryid,bookdate,auditdate,costsubelement," + currentSrcVarsStr).split(",")).finish();
                handleCostPriceResults(dataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
            } else if ("B".equals(priceDimension)) {
                // 按核算分组取价
                for (String divideBasis : divideBasisStrSet) {
                    // Each pass works on fresh copies, because the join and the split consume the
                    // datasets they are given.
                    srcDSCopy = srcDataSet.copy();
                    destDSCopy = destCostRecordDS.copy();
                    // With a null dimension, the dimension filter in getDimJoinDataSet compares
                    // caldimension with null.
                    dataSet = getDimJoinDataSet(srcDSCopy, destDSCopy, divideBasis, null);
                    handleCostPriceResults(dataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
                }
            } else {
                // 分维度取价
                for (String divideBasis : divideBasisStrSet) {
                    for (String dimension : dimensionStrSet) {
                        // The inner loop runs over every dimension string for each divide basis;
                        // each combination copies both inputs again.
                        srcDSCopy = srcDataSet.copy();
                        destDSCopy = destCostRecordDS.copy();
                        dataSet = getDimJoinDataSet(srcDSCopy, destDSCopy, divideBasis, dimension);
                        handleCostPriceResults(dataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
                    }
                }
            }
        } finally {
            // Only the copies from the last pass are still referenced here; earlier joined results
            // are closed by handleCostPriceResults.
            if (destDSCopy != null)
                destDSCopy.close();
            if (srcDSCopy != null)
                srcDSCopy.close();
            if (dataSet != null)
                dataSet.close();
        }
    }

    /**
     * Builds the joined rows for one divide basis and, optionally, one dimension field list. The
     * two calc-range groups use different join keys, and their results are unioned.
     */
    private DataSet getDimJoinDataSet(DataSet srcDSCopy, DataSet destDSCopy, String divideBasis, String dimension) {
        // Destination rows are first narrowed to this divide basis and dimension. splitByFilter
        // with the "other" flag returns the rows in non-empty calc ranges at index 0 and the rest
        // at index 1.
        DataSet[] destDSArr = destDSCopy.where(new QFilter("dividebasis", QCP.equals, divideBasis).and("caldimension", QCP.equals, dimension).toString()).splitByFilter(new String[]{this.notEmptyCalRangeFilterStr}, true);
        // The source is split by the same calc-range filter, so index 0 and index 1 line up with
        // the destination groups.
        DataSet[] srcDSArr = srcDSCopy.splitByFilter(new String[]{this.notEmptyCalRangeFilterStr}, true);
        // 第一组：核算范围不为空
        JoinDataSet joinDataSet0 = destDSArr[0].join(srcDSArr[0], JoinType.INNER)
                .on("costaccount", "costaccount")
                .on("material", "material");
        // In the calc-range group the range itself is the matching key, and the divide-basis
        // fields are not joined.
        joinDataSet0 = joinDataSet0.on("calrange", "calrange");
        // 如果有取价维度
        if (StringUtils.isNotEmpty(dimension)) {
            // The dimension is a comma-separated field list. For example, "warehouse,lot" adds two
            // more equality keys.
            String[] fields = dimension.split(",");
            for (String field : fields) {
                joinDataSet0 = joinDataSet0.on(field, field);
            }
        }
        // Both groups select the same columns, which union requires.
        DataSet dataSet0 = joinDataSet0.select(new String[]{"entryid"}, ("srcentryid,bookdate,auditdate,costsubelement," + this.currentSrcVarsStr).split(",")).finish();
        // 第二组：核算范围为空
        JoinDataSet joinDataSet1 = destDSArr[1].join(srcDSArr[1], JoinType.INNER)
                .on("costaccount", "costaccount")
                .on("material", "material");
        // Rows outside a non-empty calc range join on every divide-basis field instead of the
        // range.
        String[] fields = divideBasis.split(",");
        for (String field : fields) {
            joinDataSet1 = joinDataSet1.on(field, field);
        }
        // 如果有取价维度
        if (StringUtils.isNotEmpty(dimension)) {
            // The optional dimension fields are added to this group exactly as for the first
            // group.
            fields = dimension.split(",");
            for (String field : fields) {
                joinDataSet1 = joinDataSet1.on(field, field);
            }
        }
        DataSet dataSet1 = joinDataSet1.select(new String[]{"entryid"}, ("srcentryid,bookdate,auditdate,costsubelement," + this.currentSrcVarsStr).split(",")).finish();
        // The combined result holds matches from both groups in one dataset.
        return dataSet0.union(dataSet1);
    }

    /**
     * 更新成本记录的取价结果到成本记录、成本记录明细单据
     * @param bizBillIds    待更新的成本记录所对应的业务单据
     * @param entryBaseQtyMap 成本记录分录的 entryid -> 基本单位数量
     * @param entryAmtPrecision 成本记录分录的 entryid -> 金额精度
     * @param resultInfos 取价结果
     */
    public void updateCostRecordCost(Set<Long> bizBillIds, Map<Long, BigDecimal> entryBaseQtyMap,
                                     Map<Long, Integer> entryAmtPrecision,
                                     List<CostPriceResultInfo> resultInfos) {
        // 基础检查
        if (resultInfos == null || resultInfos.size() == 0) {
            // An empty or null result list writes nothing, and no sharding hint is opened.
            return;
        }
        // 遍历每条取价结果，将取值填入
        // 每项: 单价成本, 金额成本, entryId, 成本构成项目ID
        List<Object[]> costRecordDetailUpdateList = new ArrayList<>(16);
        // Entries whose detail rows change, passed on so their totals can be recalculated after
        // the batch update.
        Set<Long> costRecordDetailEntryIdSet = new HashSet<>(16);   // 待更新成本记录明细所对应的单据分录ID
        // For summary results: entry id to a map from unit-field name to the new unit cost.
        Map<Long, Map<String, BigDecimal>> costRecordEntryUpdateMap = new HashMap<>(16);    // 待更新成本记录所对应的单据分录ID、各成本构成项、单价成本
        for (CostPriceResultInfo costPriceResultInfo : resultInfos) {
            // Success, detail flag and entry id decide which of the two write paths a result
            // takes.
            boolean isSuccess = costPriceResultInfo.isSuccess();    // 取价成功标志
            boolean isDetail = costPriceResultInfo.isDetail();  // 取价到明细标志
            long entryId = costPriceResultInfo.getEntryId();    // 取价结果对应的成本记录分录ID
            // 取基础量、成本金额精度
            BigDecimal baseqty = entryBaseQtyMap.get(entryId);
            // The precision is unboxed before the success check, so every result's entry id needs
            // a value in both maps.
            int amtprecision = entryAmtPrecision.get(entryId);
            // 跳过取价失败的结果
            if (!isSuccess) {
                // Failed results are skipped entirely and leave the stored costs unchanged.
                continue;
            }
            // 明细取价
            if (isDetail) {
                // Detail results update rows in the detail table, one per cost sub-element.
                costRecordDetailEntryIdSet.add(entryId);
                // 获取取价到的成本构成项目id及单价集合
                Map<Long, BigDecimal> costSubElementUnitCost = costPriceResultInfo.getCostSubElementUnitcostMap();
                // Each sub-element price becomes one detail update row.
                for (Entry<Long, BigDecimal> mapEntry : costSubElementUnitCost.entrySet()) {
                    Long costSubElementId = mapEntry.getKey();
                    // The amount is unit cost times base quantity, rounded half-up to the entry
                    // precision. For example, 2.5 × 4 at precision 2 gives 10.00. The row's values
                    // follow the parameter order of detailUpdateSql.
                    BigDecimal unitCost = mapEntry.getValue();
                    // 金额 = 单价 × 基本数量
                    BigDecimal actCost = unitCost.multiply(baseqty).setScale(amtprecision, RoundingMode.HALF_UP);
                    // 更新
                    costRecordDetailUpdateList.add(new Object[]{unitCost, actCost, entryId, costSubElementId});
                }
            }
            // 汇总取价
            else {
                // Key: costElementNumber, Value: unitcost
                Map<String, BigDecimal> entryUnitCostMap = costPriceResultInfo.getEntryUnitcostMap();
                // Summary results without any unit cost carry nothing to write.
                if (entryUnitCostMap == null || entryUnitCostMap.isEmpty()) {
                    continue;
                }
                // A later result for the same entry id replaces an earlier one.
                costRecordEntryUpdateMap.put(entryId, entryUnitCostMap);
            }
        }
        // 批量更新成本记录、成本记录明细
        // 使用分库表提示，使按照业务单据进入不同的数据库上做更新
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizBillIds))) {
            // The hint routes the updates to the shards holding these business bills;
            // try-with-resources releases it afterwards.
            ctx.set();
            // 更新成本记录单和成本记录明细单的成本
            if (costRecordDetailUpdateList.size() != 0 && !costRecordDetailEntryIdSet.isEmpty()) {
                updateCostDetail(costRecordDetailUpdateList, costRecordDetailEntryIdSet.toArray(new Long[0]));
            }
            // 更新成本记录单单据
            if (!costRecordEntryUpdateMap.isEmpty()) {
                // Summary results go through loading and saving the cost record bills.
                updateCostEntry(costRecordEntryUpdateMap);
            }
        }
    }

    /**
     * 更新成本明细单据
     * @param costRecordDetailUpdateList 明细单据更新数据集合
     * @param costRecordDetailEntryIds 明细单据对应的成本记录分录ID
     */
    private void updateCostDetail(List<Object[]> costRecordDetailUpdateList, Long[] costRecordDetailEntryIds) {
        // 更新成本明细
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, costRecordDetailUpdateList);
        // 更新成本分录
        CostElementHelper.calCostRecordAllCost(costRecordDetailEntryIds);
    }

    /**
     * 更新成本记录单据
     * @param costRecordEntryUpdateMap, Key: 成本记录分录（待更新），Value: {key: 成本构成项目项目key，value: 更新值}
     */
    private void updateCostEntry(Map<Long, Map<String, BigDecimal>> costRecordEntryUpdateMap) {
        // 整理待更新成本记录明细数据
        List<Object[]> costRecordMaterialDetailUpdateList = new ArrayList<>(16);
        // Whole cost records are loaded for every entry that has new values. Rows of those bills
        // without values are skipped in the loop below.
        QFilter q = new QFilter("entry.id", "in", costRecordEntryUpdateMap.keySet());
        // The currency precision is loaded with the entry fields, so amounts are rounded per bill.
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord", entryUpdateSelectFields + ",localcurrency.amtprecision", q.toArray());
        // Bill ids collected here feed the sharding hint used for the save.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            ids.add(costRecord.getLong("id"));
            // 币别精度
            int amtPrecision = costRecord.getInt("localcurrency.amtprecision");
            // Every entry of each loaded bill is visited; the map lookup decides which ones
            // change.
            DynamicObjectCollection costRecordRows = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject costRecordRow : costRecordRows) {
                // Base quantity turns each unit cost into an amount.
                BigDecimal baseqty = costRecordRow.getBigDecimal("baseqty");// 基础量
                // 更新对应成本构成项目是分录
                Object entryId = costRecordRow.get("id");
                // Key: 成本构成项目项目key，Value: 更新值
                Map<String, BigDecimal> map = costRecordEntryUpdateMap.get(entryId);
                // Entries of the same bill that were not priced are left untouched.
                if (map == null) {
                    // 该分录无需更新
                    continue;
                }
                for (Entry<String, BigDecimal> entry : map.entrySet()) {
                    // Keys are destination field names such as unitfee; they are trimmed before
                    // being used as property names.
                    costRecordRow.set(entry.getKey().trim(), entry.getValue());
                    // 去除unit前缀得到对应金额字段
                    String amount = entry.getKey().trim().replaceAll("^unit", "");// 去除开头的unit
                    // The amount is set only if the entity has the matching field. For example,
                    // "unitfee" 1.234 with baseqty 3 at precision 2 sets fee to 3.70.
                    if (costRecordRow.getDataEntityType().getProperties().containsKey(amount)) {
                        costRecordRow.set(amount, baseqty.multiply(entry.getValue()).setScale(amtPrecision, RoundingMode.HALF_UP));
                    }
                }
                // 材料成本=总成本-加工成本-人工费-制造费用-资源成本
                BigDecimal unitmaterialcost = costRecordRow.getBigDecimal("unitmaterialcost"); // 单价材料
                BigDecimal unitfee = costRecordRow.getBigDecimal("unitfee");    // 人工费
                BigDecimal unitprocesscost = costRecordRow.getBigDecimal("unitprocesscost");
                BigDecimal unitmanufacturecost = costRecordRow.getBigDecimal("unitmanufacturecost");    // 制造费用
                BigDecimal unitresource = costRecordRow.getBigDecimal("unitresource");
                BigDecimal unitactualcost = costRecordRow.getBigDecimal("unitactualcost");  // 总成本
                BigDecimal actualcost = costRecordRow.getBigDecimal("actualcost");          // 总金额
                // When the total unit cost was priced, material cost is back-solved from it. For
                // example, total 10, process 1, fee 2, manufacture 0.5 and resource 0 give
                // material 6.5.
                if (map.containsKey("unitactualcost")) {
                    // 更新总成本，反算子项
                    unitmaterialcost = unitactualcost.subtract(unitprocesscost).subtract(unitfee).subtract(unitmanufacturecost).subtract(unitresource);
                    // Material unit and amount are both rewritten, so the amount matches the
                    // back-solved unit cost.
                    costRecordRow.set("unitmaterialcost", unitmaterialcost);
                    costRecordRow.set("materialcost", unitmaterialcost.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP));
                } else {
                    // 更新子项，正算总成本
                    unitactualcost = unitmaterialcost.add(unitfee).add(unitprocesscost).add(unitmanufacturecost).add(unitresource);
                    // Otherwise the components are summed into the total. For example, material 6,
                    // fee 2, process 1, manufacture 0.5 and resource 0 give 9.5, and with baseqty
                    // 2 the total amount is 19.00.
                    actualcost = unitactualcost.multiply(baseqty).setScale(amtPrecision, RoundingMode.HALF_UP);
                    // Both total fields are set so the unit and amount stay consistent.
                    costRecordRow.set("unitactualcost", unitactualcost);
                    costRecordRow.set("actualcost", actualcost);
                }
                // 更新对应明细的所对应的直接材料对象的值
                Object[] updateObjects = new Object[]{unitmaterialcost, costRecordRow.getBigDecimal("materialcost"), entryId, costSubElementId};
                // One detail update per entry, for the direct-material sub-element, carrying its
                // material unit cost and amount in detailUpdateSql parameter order.
                costRecordMaterialDetailUpdateList.add(updateObjects);
            }
        }
        // This hint is keyed on the bill ids rather than business bill ids; the bill save and the
        // detail batch both run under it.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids))) {
            ctx.set();
            // 更新成本记录单
            SaveServiceHelper.save(costRecords);
            // 更新成本明细单
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), detailUpdateSql, costRecordMaterialDetailUpdateList);
        }
    }


    /**
     * 根据需要处理源表达式，使其可支持批量取到数值
     * <li>余额表获取周期单位成本，各项成本组合。</li>
     * <li>日成本获取单位成本。</li>
     * <li>成本记录获取其他。</li>
     * @return 处理后的表达式
     */
    private String getRealExp(String srcPriceExp) {
        // For balance sources the configured expression is replaced by a fixed formula, and a zero
        // quantity gives 0. With periodinqty, begin qty 10 and cost 100 plus in qty 5 and cost 80
        // give 180/15 = 12. Without it, the result is begin cost over begin qty.
        if ("cal_balance".equals(currentEntityTypeNum)) {
            if (srcPriceExp.contains("periodinqty")) {
                srcPriceExp = "case when periodbeginqty+periodinqty =0 then 0 else (periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty) end ";
            } else {
                srcPriceExp = "case when periodbeginqty =0 then 0 else periodbeginactualcost/periodbeginqty end ";
            }
        } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
            // A recent-cost expression is rewritten only if it uses recentqty; any other
            // expression passes through unchanged.
            if (srcPriceExp.contains("recentqty")) {
                srcPriceExp = "case when recentqty =0 then 0 else recentcost/recentqty end ";
            }
        } else {
            // 成本记录需根据分录前缀区分
            String[] vars = srcPriceExp.split(splitReg);
            // Cost record expressions get "entry." before each variable. For example,
            // "unitmaterialcost+unitfee" becomes "entry.unitmaterialcost+entry.unitfee".
            for (String var : vars) {
                if (StringUtils.isEmpty(var)) {
                    continue;
                }
                // The pattern only matches the variable between operators, parentheses or string
                // ends, so a name embedded in a longer name is not replaced.
                srcPriceExp = srcPriceExp.replaceAll(replaceReg.replace("aa", var), "entry." + var.trim());
            }
        }
        return srcPriceExp;
    }

    /**
     * 获取成本记录单源价格变量列表
     */
    private Set<String> getSrcVars(String srcPriceExp) {
        // The variables become select columns, so they must match the names the expression refers
        // to after getRealExp.
        Set<String> srcVarSet = new HashSet<>(16);
        // 成本记录 需根据分录前缀区分
        if (!this.currentIsDetail && "cal_costrecord_subentity".equals(currentEntityTypeNum)) {
            // Splitting on arithmetic operators and parentheses yields the variable names; empty
            // pieces between adjacent operators are dropped.
            String[] srcVars = srcPriceExp.split(splitReg);
            for (String string : srcVars) {
                if (StringUtils.isNotEmpty(string)) {
                    srcVarSet.add("entry." + string.trim());
                }
            }
        } else {
            // 明细取价、余额表和日成本记录
            String[] srcVars = srcPriceExp.split(splitReg);
            // Other sources keep bare trimmed names; for example, "(a+b)/c" yields a, b and c.
            for (String string : srcVars) {
                if (StringUtils.isNotEmpty(string)) {
                    srcVarSet.add(string.trim());
                }
            }
        }
        return srcVarSet;
    }

    /**
     * 加载源取价数据
     * @param schemeEntryRow 取价方案信息
     * @return 源DataSet
     */
    protected DataSet getSrcDataSet(DynamicObject schemeEntryRow,
                                    Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds,
                                    Set<Long> destEntryIds, Date maxBookdate) {
        // The entity-specific base filter comes first; the inventory-org and sub-element
        // conditions are added to it below.
        QFilter filter = getSrcFilter(costAccountIds, materialIds, bizBillIds, destEntryIds, maxBookdate);
        //同时取源期初和期间
        String periodInFields =",0 as periodinqty, 0 as periodinactualcost";
        // Zero placeholder columns keep the column layout the same whether or not the expression
        // uses period inflow. The old balance table reads periodinqty directly, while the new one
        // maps baseqty_in and actualcost_in to those names.
        if (this.currentSrcVarsStr.contains("periodinqty") && !this.isNewBalance) {
            periodInFields =",periodinqty,periodinactualcost";
        } else if(this.currentSrcVarsStr.contains("periodinqty") && this.isNewBalance){
            periodInFields =",baseqty_in as periodinqty,actualcost_in as periodinactualcost";
        }
        // The intermediate datasets are tracked so the finally block can close them; srcDataSet is
        // returned open.
        DataSet srcDataSet = null, beginDataSet = null, endDataSet = null;
        QueryInvOrgHelper queryInvOrgHelper = new QueryInvOrgHelper();
        // A database parameter switches on the inventory-org restriction for source rows.
        Boolean invOrgSplit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_PRICE_INVORG_SPLIT);
        // The scheme row is an entry, and its parent holds the price dimension.
        DynamicObject scheme = (DynamicObject) schemeEntryRow.getParent();
        String priceDimension = scheme.getString("pricedimension");
        // The restriction applies only to dimension modes "B" and "C", and only when there are
        // business bills to look up.
        if (invOrgSplit && (bizBillIds.size() > 0) && ("B".equals(priceDimension) || "C".equals(priceDimension))) {
            // Inventory orgs are taken from the cost records of the bills being priced.
            List<Long> costRecordInvOrgIds = queryInvOrgHelper.getCostRecordBillInvOrgIdListByBizBill(bizBillIds);
            if (!costRecordInvOrgIds.isEmpty()) {
                DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(currentEntityTypeNum).getProperties();
                String invOrgKey = "storageorgunit";
                // The storageorgunit filter is added only when the source entity has that
                // property.
                if (properties.containsKey(invOrgKey)) {
                    filter.and(new QFilter(invOrgKey, "in", costRecordInvOrgIds));
                }
            }
        }
        try {
            // Detail sources fetch one row per cost sub-element; summary sources fetch totals with
            // costsubelement set to 0.
            if (this.currentIsDetail) {
                // 按成本构成项目取数
                if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
                    // Detail rows are limited to the sub-elements the job's source prices named.
                    filter.and("entry.subentrycostelement.costsubelement", "in", this.currentSubElements);
                    // Sub-entry fields are aliased to baseqty, actualcost and unitactualcost, the
                    // names detail expressions and the later filters use. Rows with a null or zero
                    // actual cost are dropped.
                    srcDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-costrecord", "cal_costrecord_subentity",
                            selectFields("cal_costrecord_subentity") + ",entry.subentrycostelement.costsubelement as costsubelement,"
                                    + "entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost",
                            filter.toArray(), null).where("actualcost <> null and actualcost <> 0");

                } else if ("cal_balance".equals(currentEntityTypeNum)) {
                    // 新余额表
                    if (isNewBalance) {
                        // 期末
                        QFilter qend = getEndBalanceFilter(costAccountIds).and(filter);
                        // "End" rows are balances opened before the current period and still open
                        // after it. Their closing balance is read as the beginning balance, and
                        // inflow is set to 0.
                        qend.and("costsubelement", "in", this.currentSubElements);
                        DataSet endDetailDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bal",
                                selectFields("cal_balance_base")  + ",costsubelement,actualcost_bal as periodbeginactualcost,"
                                        + "baseqty_bal as periodbeginqty,0 as periodinqty, 0 as periodinactualcost",
                                qend.toArray(), null);
                        // 期初
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        // "Begin" rows are balances recorded for the current period, with their
                        // beginning values and inflow.
                        qbegin.and("costsubelement", "in", this.currentSubElements);
                        // Each source column is aliased to the shared name (periodbeginqty,
                        // periodinqty and the two costs) so the union can stack both sets.
                        DataSet beginDetailDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bal",
                                selectFields("cal_balance_base") + ",costsubelement,actualcost as periodbeginactualcost,"
                                        + "baseqty as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost",
                                qbegin.toArray(), null);
                        // union合并，按成本构成项目分别汇总
                        srcDataSet = beginDetailDataSet.union(endDetailDataSet)
                                .groupBy((selectFields(currentEntityTypeNum) + ",costsubelement").split(","))
                                .sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                    } else {
                        // The old balance table keeps sub-elements on its entryentity, so the
                        // filter goes through that path.
                        filter.and("entryentity.costsubelement", "in", this.currentSubElements);
                        // 期末
                        QFilter qend = getEndBalanceFilter(costAccountIds).and(filter);
                        // Same end-balance rule as the new table, read from the sub-entity's
                        // closing fields.
                        endDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-balanceend", "cal_balance_subentity",
                                selectFields("cal_balance_base") + ",entryentity.costsubelement as costsubelement,"
                                        + "entryentity.sub_periodendactualcost as periodbeginactualcost,entryentity.sub_periodendqty as periodbeginqty,"
                                        + "0 as periodinqty, 0 as periodinactualcost", qend.toArray(), null);
                        // 期初
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        // Current-period sub-entity values become the beginning and inflow
                        // columns.
                        beginDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-balancebegin", "cal_balance_subentity",
                                this.selectFields("cal_balance_base") + ",entryentity.costsubelement as costsubelement,"
                                        + "entryentity.sub_periodbeginactualcost as periodbeginactualcost,entryentity.sub_periodbeginqty as periodbeginqty,"
                                        + "entryentity.sub_periodinqty as periodinqty, entryentity.sub_periodinactualcost as periodinactualcost",
                                qbegin.toArray(), null);
                        // union合并，按成本构成项目分别汇总
                        srcDataSet = beginDataSet.union(endDataSet)
                                .groupBy((this.selectFields("cal_balance") + ",costsubelement").split(","))
                                .sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                    }
                } else if ("cal_recentcost".equals(currentEntityTypeNum)) {// 直接查询详细字段
                    // Recent-cost rows carry the sub-element at the top level and select the job's
                    // variables directly.
                    filter.and("costsubelement", "in", this.currentSubElements);
                    srcDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-recentcost", "cal_recentcost",
                            selectFields("cal_recentcost") + ",costsubelement," + currentSrcVarsStr, filter.toArray(), null);
                }
            } else {
                // Summary balance sources always use costsubelement 0, so they match detail
                // results in column shape.
                if ("cal_balance".equals(currentEntityTypeNum)) {
                    // 新余额表
                    if (isNewBalance) {
                        // Before the union, each dimension key's quantities are reduced with max
                        // and its costs with sum.
                        QFilter qend = getEndBalanceFilter(costAccountIds).and(filter);
                        // Closing balance columns are read as beginning columns, with inflow set
                        // to zero, the same as in the detail branch.
                        endDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-balanceend", "cal_bal",
                                this.selectFields("cal_balance_base") + ",costsubelement,"
                                        + "actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty,0 as periodinactualcost",
                                qend.toArray(), null).groupBy(selectFields("cal_balance").split(",")).max("periodbeginqty").max("periodinqty")
                                .sum("periodbeginactualcost").sum("periodinactualcost").finish();
                        // Begin rows use periodInFields, so inflow is real only when the
                        // expression needs it.
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-balancebegin", "cal_bal",
                                this.selectFields("cal_balance_base") + ",actualcost as periodbeginactualcost,baseqty as periodbeginqty"
                                        + periodInFields, qbegin.toArray(), null).groupBy(selectFields("cal_balance").split(",")).max("periodbeginqty").max("periodinqty")
                                .sum("periodbeginactualcost").sum("periodinactualcost").finish();
                        // After summing both sets per key, rows that are zero in all four measures
                        // are dropped, and a 0 costsubelement column is added.
                        srcDataSet = endDataSet.union(beginDataSet)
                                .groupBy(selectFields(currentEntityTypeNum).split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0")
                                .select(selectFields( "cal_balance") + ",0 as costsubelement,periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost");
                    } else {
                        // 期末
                        QFilter qend = getEndBalanceFilter(costAccountIds).and(filter);
                        // Old-table end rows read the closing quantity and cost as beginning
                        // values.
                        endDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-balanceend", "cal_balance",
                                this.selectFields("cal_balance_base") + ",periodendactualcost as periodbeginactualcost,"
                                        + "periodendqty as periodbeginqty,0 as periodinqty,0 as periodinactualcost", qend.toArray(), null);
                        // 期初
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        // Old-table begin rows read current-period values, with inflow per
                        // periodInFields.
                        beginDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-balancebegin", "cal_balance",
                                this.selectFields("cal_balance_base") + ",periodbeginactualcost,periodbeginqty" + periodInFields, qbegin.toArray(),
                                null);
                        // union合并，按维度分别汇总
                        srcDataSet = endDataSet.union(beginDataSet)
                                .groupBy( this.selectFields("cal_balance").split(",")).sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0")
                                .select(selectFields("cal_balance") + ",0 as costsubelement,periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost");
                    }
                } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
                    // Summary recent cost rows keep the job's variables as selected, with
                    // costsubelement 0.
                    srcDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-recentcost", "cal_recentcost",
                            selectFields("cal_recentcost") + ",0 as costsubelement," + this.currentSrcVarsStr,
                            filter.toArray(), null);
                } else if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
                    // Queried on "cal_costrecord" with the subentity select list, so the "entry."
                    // prefixed variables resolve on the bill's entry.
                    srcDataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "-costrecord", "cal_costrecord",
                            selectFields("cal_costrecord_subentity") + ",0 as costsubelement," + this.currentSrcVarsStr,
                            filter.toArray(), null);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and replaced by a message asking to check the pricing
            // configuration.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项。", "CostPriceHelper_0", "fi-cal-algox", new Object[0]));
        } finally {
            // Only the intermediate sets are closed here; the returned srcDataSet belongs to the
            // caller.
            if (endDataSet != null)
                endDataSet.close();
            if (beginDataSet != null)
                beginDataSet.close();
        }
        log.info("AbstractCostPriceHelper-取价缓存取价数据源结束:" + this.currentCostPriceTypeName + System.currentTimeMillis());
        // Returns null when the entity type matches none of the branches.
        return srcDataSet;
    }

    /**
     * ORs one condition per account: the account, and period equal to its current period integer.
     * An account with no current period gets a contradiction. With accounts X (period P) and Y
     * (none), the filter is (X and period=P) or (Y and 1<>1).
     */
    private QFilter getBeginBalanceFilter(Set<Long> costAccountIds) {
        QFilter q = null;
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", QCP.equals, costAccountId);
            Integer curPeriodInt = costAccountPeriodIntMap.get(costAccountId);
            if(curPeriodInt != null){
                qFilter.and("period", QCP.equals,curPeriodInt);
            }else {
                qFilter.and(QFilter.of("1 <> 1"));
            }
            if(q == null){
                q = qFilter;
            }else {
                // QFilter.or appends to the first filter, so q accumulates all branches.
                q.or(qFilter);
            }
        }
        if(q == null){
            // An empty account set matches nothing rather than everything.
            q = QFilter.of("1 <> 1");
        }
        return q;
    }

    /**
     * ORs one condition per account, matching balance rows that start before the current period
     * and end after it, that is rows still open across it.
     */
    private QFilter getEndBalanceFilter(Set<Long> costAccountIds) {
        QFilter q = null;
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", QCP.equals, costAccountId);
            Integer curPeriodInt = costAccountPeriodIntMap.get(costAccountId);
            if(curPeriodInt != null){
                // Both bounds are strict. A row that starts or ends exactly at the current period
                // is left to getBeginBalanceFilter.
                qFilter.and("period", QCP.less_than,curPeriodInt).and("endperiod", QCP.large_than,curPeriodInt);
            }else {
                qFilter.and(QFilter.of("1 <> 1"));
            }
            if(q == null){
                q = qFilter;
            }else {
                q.or(qFilter);
            }
        }

        if(q == null){
            // An empty account set matches nothing.
            q = QFilter.of("1 <> 1");
        }
        return q;
    }

    /**
     * 获取取价源数据集的过滤条件
     * @return filter
     */
    private QFilter getSrcFilter(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds,
                                 Set<Long> destEntryIds, Date maxBookdate) {
        // Entity types other than the three handled ones start from a match-nothing filter.
        QFilter filter = QFilter.of("1 <> 1");
        // 如果是成本记录
        if ("cal_costrecord_subentity".equals(this.currentEntityTypeNum)) {
            // Only cost record sources use the scheme's type, earlier periods and dates.
            filter = getSrcFilter4CostRecord(costAccountIds, materialIds, bizBillIds, destEntryIds, maxBookdate);
        } else if ("cal_balance".equals(currentEntityTypeNum)) { // 期间条件后面再加
            // Balance periods are not added here; getSrcDataSet adds them through the begin and
            // end filters.
            filter = getSrcFilter4Balance(costAccountIds, materialIds);
        } else if ("cal_recentcost".equals(this.currentEntityTypeNum)) {
            filter = getSrcFilter4RecentCost(costAccountIds, materialIds);
        }
        // 追加取价方案中的单据过滤条件
        String billFilter = this.currentCostPriceType.getString("entry.billfilter_tag");
        // The scheme's saved filter is JSON. It is built into a QFilter against the current
        // entity's metadata and ANDed on.
        if (StringUtils.isNotEmpty(billFilter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(billFilter,
                    FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.currentEntityTypeNum);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            filter.and(filterBuilder.getQFilter());
        }
        return filter;
    }

    /**
     * 当取价源为日成本数据时，拼接源数据过滤条件
     * @return filter
     */
    private QFilter getSrcFilter4RecentCost(Set<Long> costAccountIds, Set<Long> materialIds) {
        // Recent cost rows are restricted only by account and material.
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter
                .and("material", "in", materialIds);
        return filter;
    }

    /**
     * 当取价源为余额表时，拼接余额表过滤条件
     * @return filter
     */
    private QFilter getSrcFilter4Balance(Set<Long> costAccountIds, Set<Long> materialIds) {
        // Same account and material restriction as for recent cost.
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("material", "in", materialIds);
        return filter;
    }

    /**
     * 当取价源为成本记录时，拼接成本记录过滤条件
     * @return filter
     */
    private QFilter getSrcFilter4CostRecord(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds,
                                            Set<Long> destEntryIds, Date maxBookdate) {
        QFilter costRecordFilter = null;
        // Type "C" prices from the destination entries themselves, "B" uses the current period,
        // and "A" or any other type uses a date or period window.
        String priceType = this.currentCostPriceType.getString("entry.type");
        // Number of earlier periods: 0 means the current-period or date window, positive means
        // that many earlier periods, negative matches nothing.
        int beforePeriodInt = this.currentCostPriceType.getInt("entry.beforeperiod");
        // 实时取价
        if ("C".equals(priceType)) {
            // 根据目标数据，找到源数据，都是成本记录
            if (destEntryIds == null || destEntryIds.isEmpty()) {
                // With no destination entries the real-time source is empty.
                costRecordFilter = QFilter.of("1 <> 1");
            } else {
                // Real-time sources are the destination entries themselves, and only those with a
                // non-zero unit cost.
                costRecordFilter = new QFilter("entry.id", "in", destEntryIds);
                // 和源数据同时追加过滤条件
                costRecordFilter.and("entry.unitactualcost", "!=", 0);
            }
        } else {
            // 作用于日期区间、当期取价、上期取价
            // 按物料找到匹配体
            costRecordFilter = new QFilter("entry.material", "in", materialIds);
            // 取自身外的数据
            if (bizBillIds != null && !bizBillIds.isEmpty()) {
                // The bills being priced are excluded, so an entry never takes its price from its
                // own bill.
                costRecordFilter.and("bizbillid", "not in", bizBillIds);
            }
            // C 状态
            costRecordFilter.and("entry.entrystatus", "=", "C");
            // 组织和作用期间
            // 组织期间过滤条件
            QFilter costAccountAndPeriodFilter = null;
            // One condition per account, each restricting its own period or date range; they are
            // ORed below.
            for (Long costAccountId : costAccountIds) {
                QFilter filter = new QFilter("costaccount", "=", costAccountId);// 核算组织
                // With no earlier periods, type "B" uses the current period id, and every other
                // type uses a one-year date window.
                if (beforePeriodInt == 0) {// 为0时：B取当前期间，其他取截止日期前一年内
                    if ("B".equals(priceType)) {
                        filter.and("period", "=", costAccountPeriodIdMap.get(costAccountId));// 核算组织期间
                    } else {
                        // The current period's end date is the default upper bound.
                        Date endDate = costAccountPeriodEndDateMap.get(costAccountId);
                        // 传入最大业务日期时以其为截止日期
                        if(maxBookdate != null) {
                            // A passed maximum book date replaces the period end as the upper
                            // bound.
                            endDate = maxBookdate;
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(endDate);
                        // The window runs from one year before the upper bound to the upper bound,
                        // and both ends are inclusive.
                        calendar.add(Calendar.YEAR, -1);
                        Date date = calendar.getTime();
                        filter.and("bookdate", "<=", endDate);
                        filter.and("bookdate", ">=", date);
                    }
                } else if (beforePeriodInt > 0) {// 大于0，则取当前期间之前的若干期间
                    // Earlier periods of the same type with a smaller id, excluding adjustment
                    // periods, are listed newest first by id. This relies on period ids increasing
                    // over time.
                    QFilter periodFilter = new QFilter("periodtype", "=", costAccountPeriodTypeMap.get(costAccountId));// 期间类型
                    periodFilter.and("id", "<", costAccountPeriodIdMap.get(costAccountId));// 当前核算组织期间
                    periodFilter.and("isadjustperiod", "=", false);// 过滤调整期
                    DynamicObjectCollection beforePeriodCols = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray(), "id desc");
                    if (beforePeriodCols != null && beforePeriodCols.size() != 0) {
                        // The newest earlier period is the upper bound.
                        Long endPeriodId = beforePeriodCols.get(0).getLong("id");
                        filter.and("period", "<=", endPeriodId); // 上一期间
                        int size = beforePeriodCols.size();
                        // The lower bound is the Nth newest. For example, 3 requested with 5
                        // available spans the 3rd newest to the newest; with only 2 available it
                        // starts at the oldest.
                        if (size >= beforePeriodInt) {// 按取价参数获取取价起始期间
                            filter.and("period", ">=", beforePeriodCols.get(beforePeriodInt - 1).getLong("id"));
                        } else {// 过去期间比参与期间少，以最开始的期间为准
                            filter.and("period", ">=", beforePeriodCols.get(size - 1).getLong("id"));
                        }
                    } else {
                        // With no earlier period at all this account matches nothing.
                        filter.and(QFilter.of("1 <> 1"));// 取不到上一期间，给一个无数据过滤
                    }
                } else {
                    // A negative period count matches nothing for this account.
                    filter.and(QFilter.of("1 <> 1"));// 负数不支持，给一个无数据过滤
                }
                if(costAccountAndPeriodFilter == null){
                    costAccountAndPeriodFilter = filter;
                }else {
                    // QFilter.or appends to the first account's filter, so all accounts accumulate
                    // there.
                    costAccountAndPeriodFilter.or(filter);
                }
            }
            // A类取价，成本价不为0（0的无需参与）
            if ("A".equals(priceType)) {
                // Type "A" ignores entries with a zero unit cost.
                costRecordFilter.and("entry.unitactualcost", "!=", 0);
            }
            if(costAccountAndPeriodFilter != null){
                // With no accounts, no account or period condition is added, and only the
                // material, bill and status conditions apply.
                costRecordFilter.and(costAccountAndPeriodFilter);
            }
        }
        return costRecordFilter;
    }

    /**
     * 处理取价结果
     */
    protected void handleCostPriceResults(DataSet srcDataSet, String costPriceType, Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, String schemeNum) {
        // The incoming dataset is always closed in finally, so callers must not reuse it.
        try {
            //期间的取价要把取价字段一同汇总（按分录和成本构成项目汇总整个期间，日期取最大值）
            if ("B".equals(costPriceType)) {
                // Type "B" collapses the period's rows per entry and sub-element. Dates take their
                // maximum and every source variable is summed.
                GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(new String[] { "entryid", "costsubelement" }).max("auditdate").max("bookdate");
                for (String string : this.currentSrcVarsStr.split(",")) {
                    groupbyDataSet = groupbyDataSet.sum(string);
                }
                // After grouping only these columns remain; srcentryid is dropped, which type "B"
                // does not need.
                srcDataSet = groupbyDataSet.finish().select("entryid,costsubelement,auditdate,bookdate," + this.currentSrcVarsStr);
            }
            // 根据类型，移除对应的多余行（非法行）
            List<String> fieldNames = Arrays.asList(srcDataSet.getRowMeta().getFieldNames());
            // 基本量
            if (fieldNames.contains("entry.baseqty")) {
                // A zero base quantity would make a per-unit value meaningless.
                srcDataSet = srcDataSet.where("entry.baseqty <> 0");
            }
            // 成本记录分录成本是否为正
            if (fieldNames.contains("entry.unitactualcost")) {
                // Summary cost record sources need a positive entry unit cost.
                srcDataSet = srcDataSet.where("entry.unitactualcost > 0");
            }
            // 成本记录分录总成本是否为0
            if (fieldNames.contains("entry.actualcost")) {
                // Summary cost record sources need a non-zero entry total cost.
                srcDataSet = srcDataSet.where("entry.actualcost <> 0");
            }
            // 单价成本为正
            if (fieldNames.contains("unitactualcost")) {
                // The bare unitactualcost column comes from detail cost record sources and must be
                // positive.
                srcDataSet = srcDataSet.where("unitactualcost > 0");
            }
            // 【期初+期间 !=0】或{期初 !=0}
            if (fieldNames.contains("periodbeginqty") && !fieldNames.contains("periodinqty")) {
                // Without inflow, the beginning quantity alone must be non-zero.
                srcDataSet = srcDataSet.where("periodbeginqty <> 0");
            }
            // 【期初+期间 !=0】或{期初 !=0}
            if (fieldNames.contains("periodbeginqty") && fieldNames.contains("periodinqty")) {
                // With inflow, beginning plus inflow quantity must be non-zero, matching the
                // denominator getRealExp uses.
                srcDataSet = srcDataSet.where("periodbeginqty+periodinqty <> 0");
            }
            // 【期初+期间 !=0】或{期初 !=0}
            if (fieldNames.contains("periodbeginactualcost") && !fieldNames.contains("periodinactualcost")) {
                // Without inflow, the beginning cost alone must be non-zero.
                srcDataSet = srcDataSet.where("periodbeginactualcost <> 0");
            }
            // 【期初+期间 !=0】或{期初 !=0}
            if (fieldNames.contains("periodbeginactualcost") && fieldNames.contains("periodinactualcost")) {
                // With inflow, beginning plus inflow cost must be non-zero.
                srcDataSet = srcDataSet.where("periodbeginactualcost+periodinactualcost <> 0");
            }
            // 累计数量不为零
            if (fieldNames.contains("recentqty")) {
                // Recent quantity is the denominator of the recent-cost formula.
                srcDataSet = srcDataSet.where("recentqty <> 0");
            }
            // 累计成本不为零
            if (fieldNames.contains("recentcost")) {
                // Recent cost of zero would give a zero price.
                srcDataSet = srcDataSet.where("recentcost <> 0");
            }
            // 根据类型，移除对应的多余行（同一组中最大值外的行）
            if ("A".equals(costPriceType)) {
                // Type "A" keeps one source per entry: latest bookdate first, then the row with
                // the latest auditdate through maxP. For example, sources dated d1 < d2 keep d2,
                // and two d2 rows audited t1 < t2 keep t2's srcentryid. Joining back on all four
                // keys restores the variable columns.
                srcDataSet = srcDataSet.copy().groupBy(new String[]{"entryid"}).max("bookdate").finish()
                        .join(srcDataSet.copy(), JoinType.LEFT).on("entryid", "entryid").on("bookdate", "bookdate")
                        .select(new String[]{"entryid", "bookdate"}, new String[]{"auditdate", "srcentryid"}).finish()
                        .groupBy(new String[]{"entryid", "bookdate"}).max("auditdate").maxP("auditdate", "srcentryid").finish()
                        .join(srcDataSet, JoinType.LEFT).on("entryid", "entryid").on("bookdate", "bookdate").on("auditdate", "auditdate").on("srcentryid", "srcentryid")
                        .select(new String[]{"entryid"}, ("bookdate,auditdate,costsubelement," + this.currentSrcVarsStr).split(",")).finish();
            }
            // 计算并转换取价值
            srcDataSet = srcDataSet.select(("entryid,costsubelement," + this.currentSrcExt2DestVarStr).split(","));

            // 处理源取价结果DataSet，按entryId收集到CostPriceResultInfo
            if (this.currentIsDetail) {
                // The detail expression's destination alias must be unitactualcost, because only
                // that column is read and it must be positive.
                srcDataSet = srcDataSet.where("unitactualcost <> null and unitactualcost <> 0 and unitactualcost > 0");
                for (Row row : srcDataSet) {
                    Long entryId = row.getLong("entryid");
                    Long costSubElement = row.getLong("costsubelement");
                    BigDecimal unitActualCost = row.getBigDecimal("unitactualcost");
                    // One result per entry. Each sub-element value replaces an earlier value for
                    // the same sub-element.
                    CostPriceResultInfo costPriceResultInfo = currentSchemePriceInfoMap.get(entryId);
                    if (costPriceResultInfo == null) {
                        costPriceResultInfo = new CostPriceResultInfo();
                        currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
                        costPriceResultInfo.setSuccess(true);
                        costPriceResultInfo.setDetail(true);
                        costPriceResultInfo.setEntryId(entryId);
                        costPriceResultInfo.setSrcSchemeNum(schemeNum);
                        costPriceResultInfo.setSrcPriceName(this.currentCostPriceTypeName);
                    }
                    // Values are keyed by sub-element id, which updateCostRecordCost writes to the
                    // matching detail row.
                    costPriceResultInfo.putCostSubElementUnitcostMap(costSubElement, unitActualCost);
                }
            } else {
                // Each destination variable is read by name from the evaluated row.
                for (Row row : srcDataSet) {
                    Long entryId = row.getLong("entryid");
                    for (String field : this.currentDestVars) {
                        BigDecimal unitCost = row.getBigDecimal(field);
                        // Null or non-positive values are skipped, so an entry gets a result only
                        // if at least one destination is positive.
                        if (unitCost == null || unitCost.compareTo(BigDecimal.ZERO) <= 0) {
                            continue;
                        }
                        CostPriceResultInfo costPriceResultInfo = currentSchemePriceInfoMap.get(entryId);
                        if (costPriceResultInfo == null) {
                            costPriceResultInfo = new CostPriceResultInfo();
                            currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
                            costPriceResultInfo.setSuccess(true);
                            // Summary results are written through updateCostEntry using the
                            // destination field names.
                            costPriceResultInfo.setDetail(false);
                            costPriceResultInfo.setEntryId(entryId);
                            costPriceResultInfo.setSrcSchemeNum(schemeNum);
                            costPriceResultInfo.setSrcPriceName(this.currentCostPriceTypeName);
                        }
                        // Keyed by destination field name, for example "unitfee"; updateCostEntry
                        // sets that field and its amount.
                        costPriceResultInfo.putEntryUnitcostMap(field, unitCost);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown with the configuration-check message.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项。", "CostPriceHelper_0", "fi-cal-algox", new Object[0]));
        } finally {
            if (srcDataSet != null)
                srcDataSet.close();
        }
        // The timestamp in the log marks when this dimension pass finished.
        log.info(getClass().getName() + "-处理取价结果结束:" + this.currentCostPriceTypeName + System.currentTimeMillis());
    }

    /**
     * Returns the type code (A, B or C) of the scheme row's pricing type.
     */
    protected String getCostPriceType(DynamicObject schemeRow) {
        String costPriceNum = schemeRow.getString("costprice");
        DynamicObject costPrice = costPriceTypeMap.get(costPriceNum);
        return costPrice.getString("entry.type");
    }

    /**
     * Returns the column list for the given key, with the extra dimension fields appended. An
     * unknown key gives an empty string.
     */
    protected String selectFields(String s) {
        String resultStr = "";
        switch (s) {
            case "dest":
                // Destination cost record columns: entryid is the join key, and dividebasis and
                // caldimension are read from the account and entry for getDimJoinDataSet's filter.
                resultStr = "id,bizbillid,bookdate,entry.id as entryid,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, "
                        + "entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,"
                        + "costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension.caldimension as caldimension" + cal_costrecord_ex.toString();
                break;
            case "costadjustbilldest":
                // Adjustment-bill destination: the entry id is aliased as "entry.id", and
                // bizbillid is fixed to 0.
                resultStr = "0 as bizbillid,entryentity.id as entry.id,calorg,costaccount,entryentity.material as material,entryentity.calrange as calrange,entryentity.owner as owner, "
                        + "entryentity.storageorgunit as storageorgunit, entryentity.warehouse as warehouse, entryentity.location as location, entryentity.lot as lot, "
                        + "entryentity.project as project, entryentity.assist as assist,"
                        + "costaccount.dividebasis.dividebasis as dividebasis,entryentity.caldimension.caldimension as caldimension" + cal_costadjustbill_ex.toString();
                break;
            case "cal_costrecord_subentity":
                // Cost record source columns: the entry id becomes srcentryid, and the real book
                // and audit dates are kept for type "A" reduction.
                resultStr = ("entry.id as srcentryid,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.owner as owner, storageorgunit as storageorgunit, "
                        + "entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,bookdate,auditdate" + cal_costrecord_ex.toString());
                break;
            case "cal_balance":
                // Already-aliased balance names used as grouping keys after the base query has
                // renamed its columns.
                resultStr = ("srcentryid,calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + cal_balance_ex);
                break;
            case "cal_balance_base":
                // Raw balance select: id becomes srcentryid and both dates are 0, so rows line up
                // with cost record sources in the later steps.
                resultStr = ("id as srcentryid,calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_balance_ex);
                break;
            case "cal_recentcost":
                // Recent cost uses the same shape as the balance base, with zero dates.
                resultStr = ("id as srcentryid,calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_balance_ex);
                break;
            case "base":
                // Same already-aliased column list as "cal_balance".
                resultStr = ("srcentryid,calorg,costaccount,material,calrange,owner,storageorgunit,warehouse,location,lot,project,assist,bookdate,auditdate" + cal_balance_ex);
                break;
            default:
                // An unknown key falls through and returns the empty string.
                break;
        }
        return resultStr;
    }
}
