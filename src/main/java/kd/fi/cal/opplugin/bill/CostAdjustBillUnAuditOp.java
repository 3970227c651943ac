/*
 * Reverses the effects of auditing cost adjustment bills. onPreparePropertys loads the fields the
 * other methods read. onAddValidators registers a standard validator and an inline one that blocks
 * unaudit for disallowed bill kinds, bills with voucher tracker rows, and cost accounts lacking an
 * enabled control entry. beginOperationTransaction then marks entries with status "A" and rolls
 * back balances and purchase differences. Rollback runs either only for entries the intime buffer
 * pool does not take, or for all entries followed by moving-average and FIFO reversal of
 * actual-cost bills; isNewBalance chooses between direct update calls and a balance reverse
 * operation.
 */
package kd.fi.cal.opplugin.bill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.business.calculate.out.FIFOCalculate;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.calculate.out.MoveAddAverageCalculate;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.opplugin.validator.CostAdjustBillUnAuditValidator;

/**
 * 成本调整单反审核操作插件：回滚账户余额、采购差异、移动平均及FIFO
 */
public class CostAdjustBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Evaluated once when the plugin instance is created; it picks the legacy path (direct balance
     * and purchase-difference updates by entry id) or the newer BalanceOpInvoker reverse operation
     * by bill id.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields must be listed here to be loaded; the transaction reads difftype and
        // costaccount.id, and the validator reads createtype, costaccount.name, invbillnum and
        // invbizentityobject.
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("costaccount.name");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("difftype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("isvoucher");
        e.getFieldKeys().add("storageorgunit");
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("entryentity.invbizdate");
        e.getFieldKeys().add("entryentity.invauditdate");
        e.getFieldKeys().add("entryentity.invbillnum");
        e.getFieldKeys().add("entryentity.invbizentityobject");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.queuetype");
        e.getFieldKeys().add("entryentity.ecalstatus");
        // 状态
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("calstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);

        // With the "ignoreop" option, nothing is reversed and entry statuses stay unchanged.
        if(getOption().containsVariable("ignoreop")){
            return;
        }
        BalanceCalculator calculator = new BalanceCalculator();
        // entryIds ends up with every entry of every bill, since both difftype branches add them;
        // actCostBillIds and costAccountMap hold only actual-cost bills, which alone get
        // moving-average and FIFO reversal; allBillIds feeds the newer reverse operation.
        List<Object> entryIds = new ArrayList<>(16);
        Set<Long> actCostBillIds = new HashSet<>(16);
        DynamicObject[] costAdjustBill = e.getDataEntities();
        Map<Long, Set<Long>> costAccountMap = new HashMap<>(16);
        Set<Long> allBillIds = new HashSet<>(16);

        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            allBillIds.add(info.getLong("id"));
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            // 处理入库事件状态
            for (DynamicObject entryDyc : entrys) {
                // Status is set on the in-memory entries before any rollback, for every bill in
                // the batch.
                entryDyc.set("entrystatus", "A");
            }

            String difftype = info.getString("difftype");
            // Non-actual-cost bills only contribute entry ids; actual-cost bills are also tracked
            // by id and grouped by cost account.
            if (!CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(difftype)){
                for (DynamicObject entry : entrys) {
                    entryIds.add(entry.getPkValue());
                }
            } else{
                actCostBillIds.add(info.getLong("id"));
                for (DynamicObject entry : entrys) {
                    entryIds.add(entry.getPkValue());
                }
                long costAccountId = info.getLong("costaccount.id");
                // Groups bill ids per cost account, e.g. bills 1 and 2 on account 10 and bill 3 on
                // account 20 give {10:{1,2}, 20:{3}}, so FIFO later runs once per account.
                Set<Long> idSet = costAccountMap.get(costAccountId);
                if(idSet!=null){
                    idSet.add(info.getLong("id"));
                }else{
                    idSet = new HashSet<>();
                    idSet.add(info.getLong("id"));
                    costAccountMap.put(costAccountId, idSet);
                }
            }
        }

        // When this parameter is on, bills are queued to the buffer pool, and only entries the
        // handle reports as not pooled are rolled back here; this branch does no moving-average or
        // FIFO reversal.
        if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)){
            // 单据删除操作时，转事件子类存在数据，此时也要同步事件子表
            boolean isdeletebill = !getOption().containsVariable("isdeletebill") ||
                    !"false".equals(getOption().getVariableValue("isdeletebill"));
            // isdeletebill is true unless the option exists and equals "false": absent gives true,
            // "true" gives true, "false" gives false.
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill,
                    "cal_costadjust_subentity", ActionEnum.UN_AUDIT.getValue(), isdeletebill);
            handle.insertIntoPool();
            // 不参与逐日及时重算时的去回退库存、在途、差异账
            Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            Set<Long> notInPoolEntryIds = new HashSet<>(16);
            for(Map.Entry<Long,Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()){
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
                notInPoolEntryIds.addAll(noInPoolBillIdEntryIdEnt.getValue());
            }
            // Legacy path updates inventory, in-transit and purchase-difference balances directly
            // by entry id.
            if(!isNewBalance) {
                // 更新库存、在途
                calculator.updateBalance4CostAdjustDel(notInPoolEntryIds.toArray());
                // 更新采购差异
                new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(notInPoolEntryIds.toArray());
            }else{
                // 统一按最新的账户余额重算计回退方式处理
                BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                balanceOpInvoker.setEntity("cal_costadjust_subentity");
                // The newer path reverses by bill id against the subentity.
                balanceOpInvoker.invokeBalReverseOp(notInPoolBillIds,null);
            }
        }else{
            //存余回退
            if(!isNewBalance) {
                // 更新库存、在途
                calculator.updateBalance4CostAdjustDel(entryIds.toArray());
                // 更新采购差异
                new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(entryIds.toArray());
            }else{
                // 统一按最新的账户余额重算计回退方式处理
                BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                balanceOpInvoker.setEntity("cal_costadjust_subentity");
                balanceOpInvoker.invokeBalReverseOp(allBillIds,null);
            }

            // 移动平均回退
            if (!actCostBillIds.isEmpty()){
                handleMoveAdd(actCostBillIds);
            }

            // fifo回退
            for(Map.Entry<Long,Set<Long>> entry : costAccountMap.entrySet()){
                long costAccountId = entry.getKey();
                FIFOCalculate fifoCal = new FIFOCalculate(entry.getValue().toArray(new Long[0]), "cal_costadjustbill", "0", costAccountId);
                fifoCal.calculate();
            }
        }
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The standard validator is registered before the inline one.
        e.addValidator(new CostAdjustBillUnAuditValidator());
        // 已生成凭证（存在daptracker记录）的单据不允许反审核
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                Set<Long> billIdSets = new HashSet<>(16);
                Map<Long, ExtendedDataEntity> billDataMap = new HashMap<>(16);
                Map<Long, String> costAccountNameMap = new HashMap<>(16);

                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    // Every bill's cost account id and name are collected, even when later checks
                    // are skipped, for the initialization check at the end.
                    Long costAccountId = bill.getLong("costaccount.id");
                    String costAccountName = bill.getString("costaccount.name");
                    costAccountNameMap.put(costAccountId, costAccountName);

                    billIdSets.add(bill.getLong("id"));
                    billDataMap.put(bill.getLong("id"), billInfo);

                    // 库存单据核算拆单插件不进行以下校验
                    if(!getOption().containsVariable("diffAlloc") && !getOption().containsVariable("unwriteoff")) {
                        String diffType = bill.getString("difftype");
                        if (!CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType)) {  //非实际成本调整单
                            // 非手工新增的标准成本差异单不允许反审核
                            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                            if(entry != null && entry.size() > 0){
                                // Only the first entry is checked; a non-empty invbillnum marks
                                // the bill as not manually added.
                                String invbillnum = entry.get(0).getString("invbillnum");
                                if (StringUtils.isNotEmpty(invbillnum)) {
                                    addErrorMessage(billInfo, ResManager.loadKDString("非手工新增的标准成本差异单不允许反审核", "CostAdjustBillUnAuditOp_2", "fi-cal-opplugin", new Object[0]));
                                }
                            }
                        } else {  //实际成本调整单
                            //只有允许的创建类型才允许反审核
                            String createType = bill.getString("createtype");
                            // Four create types are allowed; the rejection message joins their
                            // descriptions with "、" in the map's iteration order.
                            Map<String, String> allowCreateTypeDescMap = new HashMap<String, String>(16);
                            allowCreateTypeDescMap.put(CostAdjustBilCreateTypeEnum.HAND.getValue(), CostAdjustBilCreateTypeEnum.HAND.getDesc());
                            allowCreateTypeDescMap.put(CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue(), CostAdjustBilCreateTypeEnum.END_BAL_BILL.getDesc());
                            allowCreateTypeDescMap.put(CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue(), CostAdjustBilCreateTypeEnum.HAND_IMPORT.getDesc());
                            allowCreateTypeDescMap.put(CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue(), CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());
                            if (!allowCreateTypeDescMap.containsKey(createType)) {
                                String msgStr = ResManager.loadKDString("只有创建类型为%s的成本调整单，才允许反审核", "CostAdjustBillUnAuditOp_0", "fi-cal-opplugin", new Object[0]);
                                msgStr = String.format(msgStr, String.join("、", allowCreateTypeDescMap.values()));
                                addErrorMessage(billInfo, msgStr);
                            } else{
                                // 成本更新申请单生成的成本调整单不允许反审核
                                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                                if(entry != null && entry.size() > 0){
                                    // Again only the first entry decides; a source entity of
                                    // cal_costupdateapplybill blocks unaudit.
                                    String invbizentityobject = entry.get(0).getString("invbizentityobject");
                                    if ("cal_costupdateapplybill".equals(invbizentityobject)) {
                                        addErrorMessage(billInfo, ResManager.loadKDString("成本更新申请单生成的成本调整单不允许反审核。", "CostAdjustBillUnAuditOp_4", "fi-cal-opplugin", new Object[0]));
                                    }
                                }
                            }

                        }
                    }
                }

                // Non-empty whenever at least one bill is validated.
                if (billIdSets != null && billIdSets.size() > 0) {

                    // Keys of the optional JSON map are compared with bill ids as strings, e.g.
                    // key "1001" lets bill 1001 pass even if a tracker row exists.
                    Map ignoreVoucherMap = new HashMap(16);
                    if(getOption().containsVariable("ignorevouchermap")){
                        String ignoreVoucherMapStr = getOption().getVariableValue("ignorevouchermap");
                        if(ignoreVoucherMapStr != null){
                            ignoreVoucherMap = SerializationUtils.fromJsonString(ignoreVoucherMapStr, Map.class);
                        }
                    }
                    // 存余单据判断生成凭证日志
                    QFilter filter = new QFilter("sourcebillid", "in", billIdSets);
                    // One batch query finds voucher tracker rows for all bills; each matching row
                    // adds an error to its bill.
                    DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{filter});
                    if (daptrackers != null && daptrackers.size() > 0) {
                        for (DynamicObject info : daptrackers) {
                            Long id = info.getLong("sourcebillid");

                            if (ignoreVoucherMap.containsKey(id.toString())){
                                continue;
                            }
                            // Tracker rows are only reported for bills present in this validation
                            // batch.
                            ExtendedDataEntity billData = billDataMap.get(id);
                            if (billData != null) {
                                addErrorMessage(billData, ResManager.loadKDString("成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证！", "CostAdjustBillUnAuditOp_1", "fi-cal-opplugin", new Object[0]));
                            }
                        }
                    }
                }

                // Accounts with an enabled entry are removed from the map; whatever remains has
                // not finished initialization.
                QFilter costAccountFilter = new QFilter("entry.costaccount", "in", costAccountNameMap.keySet());
                costAccountFilter.and("entry.isenabled", "=", true);
                DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", costAccountFilter.toArray());
                for (DynamicObject costAccount : costAccounts) {
                    costAccountNameMap.remove(costAccount.getLong("entry.costaccount"));
                }
                // Throwing aborts the whole validation instead of adding per-bill errors, e.g.
                // bills on accounts 10 and 20 with only 10 enabled name just account 20.
                if (!costAccountNameMap.isEmpty()) {
                    // 成本账簿【{0}】未结束初始化，不允许反审核
                    String str = ResManager.loadKDString("成本账簿【{0}】未结束初始化，不允许反审核",
                            "CostAdjustBillUnAuditOp_3", "fi-cal-opplugin", new Object[0]);
                    // Names are joined with "】,【" so each sits in its own brackets inside the
                    // template's outer pair.
                    throw new KDBizException(MessageFormat.format(str,
                            String.join("】,【", costAccountNameMap.values())));
                }
            }
        });
    }

    /**
     * Left empty, so these transaction stages add nothing to the unaudit.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){

    }

    /**
     * Reverses the moving-average effect for actual-cost bills only, called from the non-pool
     * branch.
     */
    private void handleMoveAdd(Set<Long> billIds) {
        MoveAddAverageCalculate cal = new MoveAddAverageCalculate(billIds.toArray(new Long[0]), "cal_costadjustbill", "0");
        cal.calculate4AdjustBill();
    }

}
