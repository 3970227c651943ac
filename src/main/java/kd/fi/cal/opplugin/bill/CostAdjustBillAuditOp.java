/*
 * Audits cost adjustment bills and posts them to the inventory balances. onPreparePropertys asks
 * for the fields that later steps read or write. beginOperationTransaction then normalises the
 * header and entries, copies dates and extended fields from linked cost records, rejects bills
 * that break the valuation-method rules, assigns queue types, and inserts cost element detail rows
 * where the first entry has none. endOperationTransaction posts the entries, either through the
 * in-time buffer pool or directly with moving-average and FIFO recalculation, and can optionally
 * record exported balance rows and check the sign agreement of quantity and amount. The
 * isNewBalance field picks the old calculator path or the BalanceOpInvoker path throughout.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.business.calculate.out.FIFOCalculate;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.calculate.out.MoveAddAverageCalculate;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CostAdjustBillAuditValidator;

/**
 * 成本调整单的审核操作
 */
public class CostAdjustBillAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Header fields passed to CostTypeHelper.getCostTypeByBill in getParamsByMaterial, which
     * resolves one cost type per bill from these values.
     */
    private static String[] costtypeFields = {"auditdate", "costaccount", "calorg", "storageorgunit", "accounttype"};


    /**
     * Read once when the plugin instance is created. It decides whether updateBal and updateBalDel
     * use BalanceCalculator or BalanceOpInvoker, and which insertBalanceCostAdjust overload
     * endOperationTransaction calls.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Requests every header and entry field that beginOperationTransaction,
     * handleInvDateAndExField and endOperationTransaction read or set, so that they are present on
     * the data entities handed to those steps.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("difftype");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("storageorgunit");
        e.getFieldKeys().add("lastupdateuser");//最近一次更新人
        e.getFieldKeys().add("auditor");//审核人
        e.getFieldKeys().add("lastupdatetime");//最近一次更新时间
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("entryentity.calrange");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.caldimension");
        e.getFieldKeys().add("entryentity.queuetype");
        e.getFieldKeys().add("entryentity.signnum");
        e.getFieldKeys().add("entryentity.invbillid");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("entryentity.mversion");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("entryentity.invbizdate");
        e.getFieldKeys().add("entryentity.invauditdate");
        e.getFieldKeys().add("entryentity.invbillid");
        e.getFieldKeys().add("entryentity.invbillentryid");
        e.getFieldKeys().add("entryentity.invbizentityobject");
        e.getFieldKeys().add("entryentity.invbillnum");
        // The detail rows are loaded so beginOperationTransaction can tell whether the first entry
        // already has cost element rows.
        e.getFieldKeys().add("entryentity.subentryentity");

        e.getFieldKeys().add("entryentity.invbiztype");
        e.getFieldKeys().add("entryentity.transtype");
        e.getFieldKeys().add("entryentity.costdomainkey");
        // Both entry status fields are requested because beginOperationTransaction overwrites them
        // on every entry.
        e.getFieldKeys().add("entryentity.ecalstatus");
        e.getFieldKeys().add("entryentity.entrystatus");

        e.getFieldKeys().add("calstatus");

        // 加载分录上的公共扩展字段
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        // Each common extended field is requested at entry level, so handleInvDateAndExField can
        // overwrite it with the value from the linked cost record.
        for (String entryField : exFieldSet) {
            e.getFieldKeys().add("entryentity." + entryField);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the audit validator, which the platform runs before the transaction methods
        // below.
        e.addValidator(new CostAdjustBillAuditValidator());
    }

    /**
     * Runs inside the operation transaction before the bills are saved. Its steps run in a fixed
     * order: periods and calc ranges, then header defaults, linked-record fields, the calc range
     * type and null check, the valuation-method checks, queue types, and finally the cost element
     * rows. Each step reads values that an earlier step sets.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // The helper is built on the same array that it then updates in place, so later steps see
        // the period and calc range it assigns.
        DynamicObject[] costAdjustBill = e.getDataEntities();
        CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
        // 处理单据期间
        helper.handleBillPeriod(costAdjustBill);
        // 处理单据核算范围
        helper.handleBillCalRange(costAdjustBill);

        // The current user is loaded once, outside the loop. It is only used for bills whose last
        // updater is still empty.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
        for (DynamicObject info : costAdjustBill) {
            // Both dates are reduced to the start of their day, so the stored values carry no time
            // part.
            info.set("bizdate", DateUtils.getDayStartTime(info.getDate("bizdate")));
            info.set("bookdate", DateUtils.getDayStartTime(info.getDate("bookdate")));
            // The header calc status and each entry's calc and entry status are reset on every
            // audit, whatever values the bill had before.
            info.set("calstatus", "A");
            for (DynamicObject entryDyc : info.getDynamicObjectCollection("entryentity")) {
                entryDyc.set("ecalstatus", "A");
                entryDyc.set("entrystatus", "C");

            }
            // An existing last updater and update time are kept. Only an empty updater is filled
            // with the current user and the current time.
            if (null == info.get("lastupdateuser")) {
                //最近一次更新人
                info.set("lastupdateuser_id", userDyc.getPkValue());
                //最近一次更新时间
                info.set("lastupdatetime", new Date());
            }
            //审核人不为空或者不为0,以审核人为准lastupdateuser
            if (getOption().containsVariable("auditor_id")) {
                String auditor_id = getOption().getVariableValue("auditor_id");
                if (!StringUtils.isEmpty(auditor_id) && !"0".equals(auditor_id)) {
                    info.set("auditor_id", auditor_id);
                    info.set("lastupdateuser_id", auditor_id);
                }
            }
            // An empty difference type defaults to "B", which the rest of this class treats as an
            // adjustment of actual cost.
            String difftype = info.getString("difftype");
            if (StringUtils.isEmpty(difftype)) {
                info.set("difftype", "B");
            }
        }


        //处理关联单据日期及公共字段
        handleInvDateAndExField(costAdjustBill);

        //处理核算范围类别
        new AccountType4CostAdjustHelper(costAdjustBill).handleCalRangeAccountType();
        //分录核算范围不能为空
        checkNullCalRange(costAdjustBill);

        //计价方法为标准成本法的物料名称
        Set<String> materialNames = new HashSet<>(16);
        //计价方法为非标准成本法且没有关联单据编号的物料名称
        Set<String> notStandardMaterialNames = new HashSet<>(16);
        //首行分录没有费用分录的单据
        Set<DynamicObject> needInsertSubentryInfos = new HashSet<>(16);
        // One pass per bill renumbers the entries, picks the bills that need cost element rows,
        // and gathers the materials that break the valuation-method rules for the bill's
        // difference type.
        for (DynamicObject dynamicObject : costAdjustBill) {
            //差异类型
            String diffType = dynamicObject.getString("difftype");
            //生成方式
            String createType = dynamicObject.getString("createtype");
            //成本调整单分录
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
            //将分录序号进行赋值
            int seq = 1;
            // Entry seq is rewritten as 1..n in collection order, for example three entries become
            // 1, 2, 3.
            for (DynamicObject entry : entrys) {
                entry.set("seq", seq);
                seq++;
            }
            // Only the first entry is inspected, so a bill is picked when its first entry has no
            // detail rows, even if later entries have some.
            DynamicObjectCollection subentryentity = entrys.get(0).getDynamicObjectCollection("subentryentity");
            if (subentryentity == null || subentryentity.size() <= 0) {
                //需要插入成本要素的单据
                needInsertSubentryInfos.add(dynamicObject);
            }
            // For type "B", only hand-made bills and bills created from end balances are checked,
            // and a standard-cost entry is rejected. For every other type, a non-standard-cost
            // entry without a linked bill number is rejected.
            if ("B".equals(diffType)) {
                if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType) || CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType)) {
                    DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryInfo : entry) {
                        String accountType = entryInfo.getString("accountType");
                        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                            // Names are wrapped in 【】 and kept in a set, so a material repeated
                            // across entries or bills appears once in the message.
                            materialNames.add("【" + entryInfo.getString("material.name") + "】");
                        }
                    }
                }
            } else {
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryInfo : entry) {
                    String accountType = entryInfo.getString("accountType");
                    String invBillNum = entryInfo.getString("invbillnum");
                    if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) && StringUtils.isEmpty(invBillNum)) {
                        notStandardMaterialNames.add("【" + entryInfo.getString("material.name") + "】");
                    }
                }
            }
        }

        // The exceptions are thrown only after every bill has been scanned, so the message lists
        // all offending materials. When both sets are non-empty, only the standard-cost message is
        // raised.
        if (!materialNames.isEmpty()) {

            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("存在计价方法是标准成本法的物料{0}，不允许生成调整实际成本的成本调整单",
                    "CostAdjustBillAuditOp_0", "fi-cal-opplugin", new Object[]{}), String.join(",", materialNames)));
        }
        if (!notStandardMaterialNames.isEmpty()) {

            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("存在计价方法是非标准成本法的物料{0}，不允许手工新增计价方法是非标准成本法的标准成本差异单",
                    "CostAdjustBillAuditOp_1", "fi-cal-opplugin", new Object[]{}), String.join(",", notStandardMaterialNames)));
        }

        // Queue types are assigned after the checks, so rejected bills never reach this step.
        QueueTypeHelper.assingQueueType4CostAdjust(costAdjustBill);

        // 再次处理关联单据日期及公共字段
        handleInvDateAndExField(costAdjustBill);

        // 再次赋值队列类型
        QueueTypeHelper.assingQueueType4CostAdjust(e.getDataEntities());

        // 费用分录的调整金额及成本要素参数：优先取传入参数，否则按物料获取
        List<Object[]> paramList = new ArrayList<>();
        // Each parameter row is {adjust amount, entry id, cost sub-element id, cost element id},
        // in the order of the placeholders in updateCostElement; updateBillEntryAdjustAmt reads
        // the entry id from index 1. Given parameters are kept only for the entries of the bills
        // without detail rows. An empty JSON string falls back to the per-material lookup of those
        // bills, the same as a missing variable.
        if (getOption().containsVariable("CostAdjustDetailParms")) {
            String params = getOption().getVariableValue("CostAdjustDetailParms");
            if (StringUtils.isNotEmpty(params)) {
                List<CostAdjustDetailParams> costAdjustDetailParams = SerializationUtils.fromJsonStringToList(params, CostAdjustDetailParams.class);
                // Collects every entry id of the bills picked for new detail rows. Given
                // parameters for entries outside this set are dropped.
                Set<Long> insertEntryIds = new HashSet<>(16);
                for (DynamicObject info : needInsertSubentryInfos) {
                    for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                        insertEntryIds.add(entry.getLong("id"));
                    }
                }
                // Every matching parameter becomes its own row, so two parameters for the same
                // entry and elements both add to fadjustamt.
                for (CostAdjustDetailParams param : costAdjustDetailParams) {
                    if (insertEntryIds.contains(param.getEntryid())) {
                        paramList.add(new Object[]{param.getAdjustAmt(), param.getEntryid(), param.getCostSubElementId(), param.getCostElementId()});
                    }
                }
            } else {
                // A variable that is present but empty takes the same per-material path as a
                // missing variable.
                paramList = getParamsByMaterial(needInsertSubentryInfos.toArray(new DynamicObject[0]));
            }
        } else {
            paramList = getParamsByMaterial(needInsertSubentryInfos.toArray(new DynamicObject[0]));
        }

        // Cost element rows must be inserted before updateCostElement, because the update only
        // adds to existing detail rows. paramList holds only the bills collected here, so bills
        // that already had detail rows are not added to twice.
        if (!needInsertSubentryInfos.isEmpty()) {

            //插入成本要素
            CostElementHelper.insertCostElements(needInsertSubentryInfos.toArray(new DynamicObject[0]));
            // 更新成本调整单的费用分录 成本要素以及二级成本要素
            updateCostElement(paramList);
            // 更新成本调整单费用分录的 调整金额，物料成本
            updateBillEntryAdjustAmt(paramList);
        }
    }

    /**
     * 关联成本记录的分录从成本记录取日期、业务类型、事务类型及公共字段，其余分录取单据的记账日期和审核日期
     */
    private void handleInvDateAndExField(DynamicObject[] costAdjustBills) {
        // Works in two passes. The first pass sets the fallback dates and seq and collects the
        // linked cost record ids. A query then reads those records, and the second pass copies the
        // values onto the linked entries.
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        Set<Long> costRecordIds = new HashSet<>(16);
        for (DynamicObject info : costAdjustBills) {
            String createType = info.getString("createtype");
            // Bills created as pre-period adjustments outside cost accounting are skipped in both
            // passes. Their entry dates, extended fields and seq stay as they are.
            if (CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
                //成本核算系统外期初调整单跳过
                continue;
            }
            // The bill's bookdate is written to invbizdate.
            Date bookDate = info.getDate("bookdate");
            Date auditDate = info.getDate("auditdate");
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            int count = 1;
            for (DynamicObject entryinfo : entrys) {
                String invbizentityobject = entryinfo.getString("invbizentityobject");
                Long invbillentryid = entryinfo.getLong("invbillentryid");
                Long invbillid = entryinfo.getLong("invbillid");
                // An entry counts as linked only when its source entity is the cost record header
                // or its entry entity and an entry id is present. Linked entries get their dates
                // in the second pass.
                if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null && ("cal_costrecord".equals(invbizentityobject) || "cal_costrecord_subentity".equals(invbizentityobject))) {
                    //关联成本记录的分录
                    costRecordEntryIds.add(invbillentryid);
                    costRecordIds.add(invbillid);
                } else {
                    entryinfo.set("invbizdate", bookDate);
                    entryinfo.set("invauditdate", auditDate);
                }
                // Seq is renumbered 1..n here too, including for linked entries.
                entryinfo.set("seq", count++);
            }
        }
        // With no linked entries there is nothing to copy, and the query is skipped.
        if (costRecordEntryIds.isEmpty()) {
            return;
        }
        // Each extended field is selected under its own name as an alias, so row.get(field) and
        // the map key use the same name.
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("entry.id");
        selectFields.append(",bizdate");
        selectFields.append(",bookdate");
        selectFields.append(",auditdate");
        selectFields.append(",biztype");
        selectFields.append(",transtype");
        Set<String> fields = new HashSet<>(16);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        for (String exField : exFields) {
            IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
            IDataEntityProperty costrecordField = costRecordEntityType.findProperty(exField);
            // A field is copied only when both the adjustment entry entity and the cost record
            // entry entity define it at entry level. A header-level field on either side is
            // ignored.
            if (costadjustField != null && costrecordField != null && costadjustField.getParent() instanceof EntryType && costrecordField.getParent() instanceof EntryType) {
                //调整单和成本记录的分录上都有的公共字段才回写
                fields.add(exField);
                selectFields.append(",entry.").append(exField).append(" as ").append(exField);
            }
        }
        // The query filters on both the record entry ids and the record header ids gathered in the
        // first pass.
        QFilter q = new QFilter("entry.id", "in", costRecordEntryIds);
        q.and("id", "in", costRecordIds);
        // Values are keyed by entry id and target field. For example, record entry 1001 yields
        // keys "1001-invbizdate", "1001-invauditdate", "1001-invbiztype", "1001-transtype" and
        // "1001-" plus each extended field.
        Map<String, Object> costRecordFieldMap = new HashMap<>(costRecordEntryIds.size());
        // The DataSet is closed by try-with-resources once all rows have been copied into the map.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", selectFields.toString(), q.toArray(), null)) {
            for (Row row : dataSet) {
                Long entryId = row.getLong("entry.id");
                // The record's bookdate, not its bizdate, becomes the entry's invbizdate.
                Date bookdate = row.getDate("bookdate");
                Date auditdate = row.getDate("auditdate");
                Object biztype = row.get("biztype");
                Object transtype = row.get("transtype");
                costRecordFieldMap.put(entryId + "-invbizdate", bookdate);
                costRecordFieldMap.put(entryId + "-invauditdate", auditdate);
                costRecordFieldMap.put(entryId + "-invbiztype", biztype);
                costRecordFieldMap.put(entryId + "-transtype", transtype);
                for (String field : fields) {
                    costRecordFieldMap.put(entryId + "-" + field, row.get(field));
                }
            }
        }
        for (DynamicObject info : costAdjustBills) {
            String createType = info.getString("createtype");
            if (CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
                //成本核算系统外期初调整单跳过
                continue;
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryinfo : entrys) {
                String invbizentityobject = entryinfo.getString("invbizentityobject");
                Long invbillentryid = entryinfo.getLong("invbillentryid");
                if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null && ("cal_costrecord".equals(invbizentityobject) || "cal_costrecord_subentity".equals(invbizentityobject))) {
                    //关联成本记录的分录
                    entryinfo.set("invbizdate", costRecordFieldMap.get(invbillentryid + "-invbizdate"));
                    entryinfo.set("invauditdate", costRecordFieldMap.get(invbillentryid + "-invauditdate"));
                    entryinfo.set("invbiztype", costRecordFieldMap.get(invbillentryid + "-invbiztype"));
                    entryinfo.set("transtype", costRecordFieldMap.get(invbillentryid + "-transtype"));
                    for (String field : fields) {
                        entryinfo.set(field, costRecordFieldMap.get(invbillentryid + "-" + field));
                    }
                }
            }
        }
    }

    /**
     * Posts the audited bills to the balances after the operation's own writes. Its steps run in
     * order: collect ids, post (pooled or direct), optionally record exported balance rows and
     * check signs, reverse end-balance postings on the pool path, then fail if any sign mismatch
     * was found.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // With the "ignoreop" variable, no balance work, export recording or sign check is done.
        if (getOption().containsVariable("ignoreop")) {
            return;
        }
        // One calculator is shared by updateBal, the old-model insertBalanceCostAdjust and
        // updateBalDel.
        BalanceCalculator calculator = new BalanceCalculator();
        ArrayList<Object> calBalanceEntryIds = new ArrayList<>(16);
        Set<Long> actCostBillIds = new HashSet<>(32);
        DynamicObject[] costAdjustBill = e.getDataEntities();
        //成本账套计算先进先出
        Map<Long, Set<Long>> costAccountMap = new HashMap<>(16);
        //分录下传核算余额表使用
        Set<Long> allBillIds = new HashSet<>(16);
        //生成方式为期末余额单据的调整单及其分录
        Map<Long, Set<Long>> endAdjIdEntryIdsMap = new HashMap<>(16);
        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            //差异类型
            String diffType = info.getString("difftype");
            allBillIds.add(info.getLong("id"));
            String createType = info.getString("createtype");
            boolean isEndBalBill = CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType);
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // The entry ids of end-balance bills are grouped by bill id, so the pool path can
                // post and later reverse them separately.
                if (isEndBalBill) {
                    Set<Long> endBalAdjEntryIds = endAdjIdEntryIdsMap.computeIfAbsent(info.getLong("id"), k -> new HashSet<>(16));
                    endBalAdjEntryIds.add((Long) entry.getPkValue());
                }
            }
            //余额表更新
            if ("B".equals(diffType)) {
                //调整实际成本的
                actCostBillIds.add(info.getLong("id"));
                for (DynamicObject entry : entrys) {
                    calBalanceEntryIds.add(entry.getPkValue());
                }
                //成本账套
                long costAccountId = info.getLong("costaccount.id");
                Set<Long> idSet = costAccountMap.get(costAccountId);
                if (idSet != null) {
                    idSet.add(info.getLong("id"));
                } else {
                    idSet = new HashSet<>(16);
                    idSet.add(info.getLong("id"));
                    costAccountMap.put(costAccountId, idSet);
                }
            } else {
                //标准成本差异的
                for (DynamicObject entry : entrys) {
                    calBalanceEntryIds.add(entry.getPkValue());
                }
            }
        }

        // The ENTRY_SPLIT_INTIME_CAL database parameter chooses between handing entries to the
        // in-time buffer pool and posting every entry directly.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_costadjust_subentity", ActionEnum.AUDIT.getValue(), false);
            handle.insertIntoPool();
            // Entries the pool did not take are posted directly below, together with the entries
            // of end-balance bills.
            Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> billids = handle.getBillids();
            // End-balance bills are kept only if the pool handle lists them among its bill ids.
            endAdjIdEntryIdsMap.keySet().retainAll(billids);
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            Set<Long> notInPoolEntryIds = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()) {
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
                notInPoolEntryIds.addAll(noInPoolBillIdEntryIdEnt.getValue());
            }
            // The remaining end-balance bills and their entries are posted here and then reversed
            // by updateBalDel near the end of this method.
            notInPoolBillIds.addAll(endAdjIdEntryIdsMap.keySet());
            for (Set<Long> entryIds : endAdjIdEntryIdsMap.values()) {
                notInPoolEntryIds.addAll(entryIds);
            }
            Object[] entryIds = notInPoolEntryIds.toArray();
            // In the new model with end-balance bills, the posting runs in a transaction opened by
            // TX.requiresNew, which the try-with-resources closes.
            if (isNewBalance && endAdjIdEntryIdsMap.size() > 0) {
                try (TXHandle handler = TX.requiresNew()) {
                    updateBal(calculator, notInPoolBillIds, entryIds);
                }
            } else {
                updateBal(calculator, notInPoolBillIds, entryIds);
            }
        } else {
            // The direct path posts every entry of every bill. It then recalculates the moving
            // average for type "B" bills and runs FIFO for each cost account.
            Object[] entryIds = calBalanceEntryIds.toArray();
            updateBal(calculator, allBillIds, entryIds);
            if (!actCostBillIds.isEmpty()) {
                // 更新移动平均成本,仅取调整实际成本的成本调整单进行移动平均计算
                handleMoveAdd(actCostBillIds);
            }
            //先进先出
            for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
                long costAccountId = entry.getKey();
                // FIFO receives the type "B" bill ids of one cost account, the bill entity name
                // and the flag "1".
                FIFOCalculate fifoCal = new FIFOCalculate(entry.getValue().toArray(new Long[0]), "cal_costadjustbill", "1", costAccountId);
                fifoCal.calculate();
            }
        }

        // Stays empty when export recording is not requested, so the later check passes.
        Map<Long, Set<Long>> errorCostAdjEntryidMap = new HashMap<>(16);
        // 保存余额表出单记录，并判断核算余额表数量和金额方向是否一致
        if (getOption().containsVariable("cal_balance_costadjust") && !isNewBalance) {
            errorCostAdjEntryidMap = insertBalanceCostAdjust(costAdjustBill, calculator);
        }

        if (getOption().containsVariable("cal_balance_costadjust") && isNewBalance) {
            errorCostAdjEntryidMap = insertBalanceCostAdjust(costAdjustBill);
        }
        // The bill-to-entry map of sign mismatches is stored as JSON for the caller, even when
        // empty, before any exception below.
        getOption().setVariableValue("errorcostadjentryidmap", SerializationUtils.toJsonString(errorCostAdjEntryidMap));


        Set<Long> allEndAdjEntryIds = new HashSet<>(16);
        for (Set<Long> endAdjEntryIds : endAdjIdEntryIdsMap.values()) {
            allEndAdjEntryIds.addAll(endAdjEntryIds);
        }
        // The reversal runs only on the pool path. It uses the end-balance bills that survived
        // retainAll, and an empty set passes empty arrays.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            updateBalDel(calculator, endAdjIdEntryIdsMap.keySet(), allEndAdjEntryIds.toArray());
        }
        // A non-empty mismatch map ends the operation with a business exception after the balance
        // writes above.
        if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("出单失败：出单后造成余额表中存在数量和金额方向不一致的数据.", "ExceExportBillTask_7", "fi-cal-formplugin", new Object[0]));
        }

    }

    /**
     * The old model updates by entry id and also updates purchase price differences. The new model
     * posts the same entries of those bills, so pooled entries of a bill are left to the pool.
     */
    private void updateBal(BalanceCalculator calculator, Set<Long> notInPoolBillIds, Object[] entryIds) {
        // The old model works on entry ids alone and also updates purchase price differences. The
        // bill ids are only used by the new model.
        if (!isNewBalance) {
            calculator.updateBalance4CostAdjust(entryIds);
            new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(entryIds);
        } else {
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setEntity("cal_costadjust_subentity");
            balanceOpInvoker.invokeBalOp(notInPoolBillIds, entryIds);
        }
    }

    /**
     * Mirrors updateBal with the delete and reverse calls. endOperationTransaction uses it to undo
     * the end-balance postings made on the pool path.
     */
    private void updateBalDel(BalanceCalculator calculator, Set<Long> billIds, Object[] entryIds) {
        if (!isNewBalance) {
            calculator.updateBalance4CostAdjustDel(entryIds);
            new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(entryIds);
        } else {
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setEntity("cal_costadjust_subentity");
            balanceOpInvoker.invokeBalReverseOp(billIds, entryIds);
        }
    }

    /**
     * Takes the entry id from index 1 of each parameter row and removes duplicates, so each
     * entry's cost is recalculated once even when several rows target it.
     */
    private void updateBillEntryAdjustAmt(List<Object[]> paramList) {
        Set<Long> entryIds = new HashSet<>(16);
        for (Object[] params : paramList) {
            entryIds.add((Long) params[1]);
        }

        if (!entryIds.isEmpty()) {
            CostElementHelper.calCostAdjustCost(entryIds.toArray(new Long[0]));
        }
    }

    /**
     * 更新移动平均单价
     */
    private void handleMoveAdd(Set<Long> billIds) {
        // Moving-average unit prices are recalculated for the given bill ids with the bill entity
        // name and the flag "1".
        MoveAddAverageCalculate cal = new MoveAddAverageCalculate(billIds.toArray(new Long[0]), "cal_costadjustbill", "1");
        cal.calculate4AdjustBill();

    }

    @SuppressWarnings("unchecked")
    private void updateCostElement(List<Object[]> paramList) {
        // Adds the amount to the detail row that matches the entry and both element ids instead of
        // setting it, so repeating the batch would add the amount again. A row with no matching
        // detail row changes nothing.
        String updateSql = "update t_cal_costadjust_detail set fadjustamt = fadjustamt+? where fentryid = ? and fcostsubelementid = ? and fcostelementid = ?";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
    }

    /**
     * 按成本类型和物料获取分录的成本要素，未维护的取默认材料成本要素
     */
    private List<Object[]> getParamsByMaterial(DynamicObject[] infos) {
        //key为成本类型|物料
        Map<String, Long[]> materialCostElementMap = CostElementHelper.getMaterialCostElement(infos);
        // One parameter row is built per entry of the given bills, in bill and entry order. An
        // empty array yields an empty list.
        List<Object[]> paramList = new ArrayList<>(16);
        // 成本类型
        Map<Long, Long> bill2CosttypeMap = CostTypeHelper.getCostTypeByBill(infos, costtypeFields);
        Long[] costElementIds = CostElementHelper.getDefaultMaterialElements();
        for (DynamicObject info : infos) {
            //成本类型
            long costType = bill2CosttypeMap.get(info.getLong("id")) == null ? 0L : bill2CosttypeMap.get(info.getLong("id"));
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                long materialId = entry.getLong("material_id");
                BigDecimal adjustAmt = entry.getBigDecimal("adjustamt");
                long entryId = entry.getLong("id");
                // The key is cost type and material joined by "|", for example cost type 5 and
                // material 88 give "5|88". With no mapping, the default material elements are
                // used: index 0 is the sub-element and index 1 the element.
                long materialCostSubElement = materialCostElementMap.get(costType + "|" + materialId) == null ? costElementIds[0] : materialCostElementMap.get(costType + "|" + materialId)[0];
                long materialCostElement = materialCostElementMap.get(costType + "|" + materialId) == null ? costElementIds[1] : materialCostElementMap.get(costType + "|" + materialId)[1];
                paramList.add(new Object[]{adjustAmt, entryId, materialCostSubElement, materialCostElement});
            }
        }
        return paramList;
    }

    /**
     * 保存结余数据
     *
     * @param costAdjustBills
     */
    private Map<Long, Set<Long>> insertBalanceCostAdjust(DynamicObject[] costAdjustBills, BalanceCalculator calculator) {
        // Old-model export recording builds one cal_balance_costadjust record per row the
        // calculator returns for these bills and refuses the whole batch if any target balance
        // already has a record.
        Set<Long> calBalanceIds = new HashSet<>(16);
        Set<Long> costAdjustIdSet = new HashSet<>(32);
        for (int i = 0; i < costAdjustBills.length; i++) {
            costAdjustIdSet.add(costAdjustBills[i].getLong("id"));
        }
        Set<DynamicObject> billSet = new HashSet<>(16);
        //本次出单余额表id
        Set<Long> balanceIds = new HashSet<>(16);
        boolean exportflag = true;

        Map<Long, Map<Long, Set<Long>>> balIdAndAdjustIdAndEntryId = new HashMap<>(16);
        try {
            // Each row carries a balance id, bill id, bill number, adjust amount and entry id. The
            // same balance can appear for several bills and entries.
            try (DataSet dataSet = calculator.getCostAdjustsBalance(costAdjustIdSet.toArray())) {
                for (Row row : dataSet) {
                    DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_balance_costadjust");
                    Long balId = row.getLong("balanceid");
                    info.set("balanceid", balId);
                    balanceIds.add(balId);
                    info.set("costadjustbillid", row.get("costadjustbillid"));
                    info.set("costadjustbillno", row.get("costadjustbillno"));
                    info.set("adjustamt", row.get("adjustamt"));
                    info.set("exportflag", exportflag);
                    billSet.add(info);
                    calBalanceIds.add(balId);

                    Long costAdjustId = row.getLong("costadjustbillid");
                    Long costAdjustEntryId = row.getLong("entryid");
                    putBalAndAdjustAndEntry(balIdAndAdjustIdAndEntryId, balId, costAdjustId, costAdjustEntryId);
                }
            }
        } finally {
            // Algo.closeAllDataSet runs even when reading fails.
            Algo.closeAllDataSet();
        }
        // The duplicate check runs after all records are built but before anything is saved, so a
        // single already-exported balance stops the save.
        QFilter qF = new QFilter("balanceid", "in", calBalanceIds);
        boolean exists = QueryServiceHelper.exists("cal_balance_costadjust", qF.toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("出单失败：数据已出单请刷新后再操作", "ExceExportBillTask_6", "fi-cal-formplugin", new Object[0]));
        }
        // The sign check reads the balances before this save, and the records are saved even when
        // mismatches are found. The caller raises the error afterwards.
        Map<Long, Set<Long>> failCostAdjustIdAndEntryId = checkBalQtyAmtDC(balanceIds, balIdAndAdjustIdAndEntryId);
        SaveServiceHelper.save(billSet.toArray(new DynamicObject[0]));
        return failCostAdjustIdAndEntryId;

    }

    /**
     * Builds the nested map of balance id to bill id to entry ids that checkBalQtyAmtDC uses to
     * report the bills and entries behind a bad balance.
     */
    private void putBalAndAdjustAndEntry(Map<Long, Map<Long, Set<Long>>> balIdAndAdjustIdAndEntryId, Long balId, Long costAdjustId, Long costAdjustEntryId) {
        if (!balIdAndAdjustIdAndEntryId.containsKey(balId)) {
            Map<Long, Set<Long>> map = new HashMap<>(16);
            put(map, costAdjustId, costAdjustEntryId);
            balIdAndAdjustIdAndEntryId.put(balId, map);
        } else {
            Map<Long, Set<Long>> map = balIdAndAdjustIdAndEntryId.get(balId);
            put(map, costAdjustId, costAdjustEntryId);
        }
    }

    /**
     * Adds one entry id under a bill id, creating the set on first use. Repeated ids collapse in
     * the set.
     */
    private void put(Map<Long, Set<Long>> costAdjustIdAndEntryIds, Long costAdjustId, Long costAdjustEntryId) {
        if (!costAdjustIdAndEntryIds.containsKey(costAdjustId)) {
            Set<Long> entryIds = new HashSet<>(16);
            entryIds.add(costAdjustEntryId);
            costAdjustIdAndEntryIds.put(costAdjustId, entryIds);
        } else {
            Set<Long> entryIds = costAdjustIdAndEntryIds.get(costAdjustId);
            entryIds.add(costAdjustEntryId);
        }
    }


    /**
     * 新余额模型下保存结余数据
     *
     * @param costAdjustBills
     */
    private Map<Long, Set<Long>> insertBalanceCostAdjust(DynamicObject[] costAdjustBills) {
        // New-model export recording finds the balances each entry touched through the two posting
        // tables, then builds one record per entry and balance pair from the bill's own data.
        Set<Long> calBalanceIds = new HashSet<>(16);
        Set<Long> costAdjustIdSet = new HashSet<>(32);
        for (int i = 0; i < costAdjustBills.length; i++) {
            costAdjustIdSet.add(costAdjustBills[i].getLong("id"));
        }
        Map<Long, Set<Long>> entryBalanceMap = new HashMap<>(32);
        Set<Long> balIds = new HashSet<>(16);
        // Both posting tables are joined to the balance table on key column and period. The bill
        // ids are written into the SQL text as an in-list built by DBUtil.getInStringFromSet2.
        String selectSql = "select t2.fid as fbalanceid,t1.fentryid as fentryid from t_cal_bal_sp t1 inner join t_cal_bal t2 on t1.fkeycol = t2.fkeycol and t1.fperiod = t2.fperiod where t1.fbillid in " + DBUtil.getInStringFromSet2(costAdjustIdSet);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), selectSql)
                .union(DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(), selectSql.replace("t_cal_bal_sp", "t_cal_bal_tp")))) {
            for (Row row : dataSet) {
                // Entry ids map to sets, so a balance reached through both tables or several rows
                // is stored once.
                Set<Long> balanceSet = entryBalanceMap.get(row.getLong("fentryid"));
                if (balanceSet == null) {
                    balanceSet = new HashSet<>();
                    entryBalanceMap.put(row.getLong("fentryid"), balanceSet);
                }
                balanceSet.add(row.getLong("fbalanceid"));
                balIds.add(row.getLong("fbalanceid"));
            }
        }
        Map<Long, Map<Long, Set<Long>>> balAndAdjustIdAndEntryId = new HashMap<>(16);
        Set<DynamicObject> billSet = new HashSet<>();
        boolean exportflag = true;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill", "id as costadjustbillid,billno as costadjustbillno,entryentity.adjustamt as adjustamt,entryentity.id as entryid", new QFilter("id", "in", costAdjustIdSet).toArray(), null)) {
            for (Row row : dataSet) {
                // remove makes each entry produce records only once, even if the bill query
                // returned it more than once.
                Set<Long> balanceSet = entryBalanceMap.remove(row.getLong("entryid"));
                if (balanceSet != null) {
                    for (Long balanceId : balanceSet) {
                        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cal_balance_costadjust");
                        info.set("balanceid", balanceId);
                        info.set("costadjustbillid", row.get("costadjustbillid"));
                        info.set("costadjustbillno", row.get("costadjustbillno"));
                        info.set("adjustamt", row.get("adjustamt"));
                        info.set("exportflag", exportflag);
                        billSet.add(info);
                        calBalanceIds.add(balanceId);

                        Long costAdjustId = row.getLong("costadjustbillid");
                        Long costAdjustEntryId = row.getLong("entryid");
                        putBalAndAdjustAndEntry(balAndAdjustIdAndEntryId, balanceId, costAdjustId, costAdjustEntryId);
                    }
                }
            }
        }
        QFilter qF = new QFilter("balanceid", "in", calBalanceIds);
        boolean exists = QueryServiceHelper.exists("cal_balance_costadjust", qF.toArray());
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("出单失败：数据已出单请刷新后再操作", "ExceExportBillTask_6", "fi-cal-formplugin", new Object[0]));
        }
        // The check gets every balance found in the posting tables, not only those that received a
        // record.
        Map<Long, Set<Long>> failCostAdjustIdAndEntryIds = checkBalQtyAmtDC(balIds, balAndAdjustIdAndEntryId);
        SaveServiceHelper.save(billSet.toArray(new DynamicObject[0]));
        return failCostAdjustIdAndEntryIds;
    }

    /**
     * 校验余额方向是否一致
     * 1.期末结存数量<0 且 期末结存金额 >0 余额方向不一致
     * 2.期末结存数量>0 且 期末结存金额<0 余额方向不一致
     *
     * @param balanceIds
     */
    private Map<Long, Set<Long>> checkBalQtyAmtDC(Set<Long> balanceIds, Map<Long, Map<Long, Set<Long>>> balanceIdAndAdjust) {
        // Returns the bill-to-entry ids behind balances whose quantity and amount disagree in
        // sign. It returns an empty map when there are no ids or the "checkBalQtyAmtDc" variable
        // is absent.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (balanceIds.isEmpty()) {
            return result;
        }
        if (getOption().containsVariable("checkBalQtyAmtDc")) {
            QFilter qfilter = new QFilter("id", "in", balanceIds);
            String balName = "cal_balance";
            String selectProperties = "periodendqty, periodendactualcost";
            String periodEndQtyField = "periodendqty";
            String periodEndActualCostField = "periodendactualcost";
            // The model is read again here. The new model reads cal_bal with its own field names,
            // and the old model reads cal_balance.
            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            if (isNewBalance) {
                balName = "cal_bal";
                selectProperties = "id,baseqty_bal, actualcost_bal";
                periodEndQtyField = "baseqty_bal";
                periodEndActualCostField = "actualcost_bal";
            }
            DynamicObject[] dys = BusinessDataServiceHelper.load(balName, selectProperties, new QFilter[]{qfilter});

            for (DynamicObject dy : dys) {
                Long balanceId = dy.getLong("id");
                BigDecimal periodendqty = dy.getBigDecimal(periodEndQtyField);
                BigDecimal periodendactualcost = dy.getBigDecimal(periodEndActualCostField);
                // For example, quantity -5 with amount 100 is flagged, while quantity 0 or amount
                // 0 is never flagged.
                boolean negativeQtyPositiveAmt = periodendqty.compareTo(BigDecimal.ZERO) < 0 && periodendactualcost.compareTo(BigDecimal.ZERO) > 0;
                boolean positiveQtyNegativeAmt = periodendqty.compareTo(BigDecimal.ZERO) > 0 && periodendactualcost.compareTo(BigDecimal.ZERO) < 0;
                if (negativeQtyPositiveAmt || positiveQtyNegativeAmt) {
                    // All bills and entries recorded for a flagged balance are merged into the
                    // result under their bill ids.
                    balanceIdAndAdjust.get(balanceId).forEach((billId, entryIds) -> result.computeIfAbsent(billId, k -> new HashSet<>()).addAll(entryIds));
                }
            }
        }
        return result;
    }

    /**
     * Renumbers seq to the row number and collects every row whose calc range is null or "0". The
     * message lists every bill with such rows, and the method throws one exception after checking
     * all bills.
     */
    private void checkNullCalRange(DynamicObject[] costAdjustBill) {
        //报错信息
        StringBuilder msg = new StringBuilder();
        for (DynamicObject info : costAdjustBill) {
            String billnum = info.getString("billno");
            //为空的行号多个逗号分开
            Set<String> seqs = new HashSet<>(16);
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryRow = entry.get(i);
                int rowNum = i + 1;
                Object calrangeid = entryRow.get("calrange");
                //分录序号与行号保持一致
                entryRow.set("seq", rowNum);
                if (calrangeid == null || "0".equals(calrangeid.toString())) {
                    // Row numbers sit in a HashSet, so rows 2 and 5 may be listed as "2,5" or
                    // "5,2".
                    seqs.add(rowNum + "");
                }
            }
            if (!seqs.isEmpty()) {
                String s = ResManager.loadKDString("单据编号：【{0}】第【{1}】行分录未找到核算范围。\r\n", "CostAdjustBillSubmitOp_7", "fi-cal-opplugin", new Object[0]);
                msg.append(MessageFormat.format(s, billnum, String.join(",", seqs)));
            }
        }
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }
    }
}
