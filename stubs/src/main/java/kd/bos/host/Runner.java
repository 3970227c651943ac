/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.host;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cal.business.costprice.CostPriceHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * What the platform does around the project's code, from the command line:
 * <pre>
 * [-Ddb=JDBC_URL] [--sql FILE]... audit|unaudit ENTITY ID... [--option key=value]...
 * [-Ddb=JDBC_URL] [--sql FILE]... price SCHEMEID COSTRECORDENTRYID...
 * </pre>
 */
public class Runner {
    public static void main(String[] args) {
        List<String> words = new ArrayList<>();
        Map<String, String> options = new LinkedHashMap<>();
        List<String> scripts = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--sql".equals(args[i])) {
                scripts.add(args[++i]);
            } else if ("--option".equals(args[i])) {
                String[] kv = args[++i].split("=", 2);
                options.put(kv[0], kv.length > 1 ? kv[1] : "");
            } else {
                words.add(args[i]);
            }
        }
        if (words.isEmpty()) {
            System.out.println("usage: [--sql FILE]... audit|unaudit ENTITY ID... [--option key=value]... | price SCHEMEID ENTRYID...");
            return;
        }
        Database.connection();
        scripts.forEach(Database::runScript);
        List<Long> ids = new ArrayList<>();
        String command = words.get(0);
        for (String w : words.subList("price".equals(command) ? 1 : 2, words.size())) {
            ids.add(Long.valueOf(w));
        }
        if ("price".equals(command)) {
            for (CostPriceResultInfo r : price(ids.get(0), new LinkedHashSet<>(ids.subList(1, ids.size())))) {
                Map<?, BigDecimal> prices = r.isDetail() ? r.getCostSubElementUnitcostMap() : r.getEntryUnitcostMap();
                List<String> items = new ArrayList<>();
                prices.forEach((k, v) -> items.add(k + "=" + v.stripTrailingZeros().toPlainString()));
                System.out.println("entry " + r.getEntryId() + (r.isDetail() ? " detail " : " ") + String.join(", ", items)
                        + " from " + r.getSrcSchemeNum() + " " + r.getSrcPriceName());
            }
        } else {
            operate(command, words.get(1), ids, options).forEach(System.out::println);
        }
    }

    /** Prices the cost record entries by the scheme and writes the prices back. */
    public static List<CostPriceResultInfo> price(long schemeId, Set<Long> costRecordEntryIds) {
        List<CostPriceResultInfo> results = new ArrayList<>();
        Database.inTransaction(() -> results.addAll(new CostPriceHelper().costPrice(schemeId, costRecordEntryIds)));
        return results;
    }

    /**
     * Runs an operation on bills: the plug-in the entity's metadata names, its validators (a bill
     * with errors is left out), then in one transaction the platform's change, begin, save, end.
     * Returns what it prints: each error, then the outcome.
     */
    public static List<String> operate(String operation, String entity, List<Long> ids, Map<String, String> options) {
        List<String> out = new ArrayList<>();
        AbstractOperationServicePlugIn plugIn;
        try {
            plugIn = (AbstractOperationServicePlugIn) Class.forName(EntityMetadataCache.getDataEntityType(entity).operations.get(operation))
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            out.add("no " + operation + " operation for " + entity + ": " + e);
            return out;
        }
        OperateOption option = new OperateOption();
        options.forEach(option::setVariableValue);
        plugIn.setOption(option);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "in", ids).toArray())));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validators);
        try {
            for (AbstractValidator validator : validators.getValidators()) {
                ExtendedDataEntity[] entities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
                validator.setDataEntities(entities);
                validator.validate();
                for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getErrors().entrySet()) {
                    DynamicObject bill = error.getKey().getDataEntity();
                    bills.remove(bill);
                    error.getValue().forEach(m -> out.add(bill.getString("billno") + ": " + m));
                }
            }
        } catch (RuntimeException e) {
            out.add(operation + " failed: " + message(e));
            return out;
        }
        if (bills.isEmpty()) {
            out.add(operation + ": no bill passed");
            return out;
        }
        DynamicObject[] data = bills.toArray(new DynamicObject[0]);
        try {
            plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(data));
            Database.inTransaction(() -> {
                boolean audit = "audit".equals(operation);
                Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
                for (DynamicObject bill : data) {
                    bill.set("billstatus", audit ? "C" : "B");
                    bill.set("auditor_id", audit ? UserServiceHelper.getCurrentUserId() : 0L);
                    bill.set("auditdate", audit ? today : null);
                }
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(data));
                SaveServiceHelper.save(data);
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(data));
            });
            plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(data));
        } catch (RuntimeException e) {
            out.add(operation + " failed: " + message(e));
            return out;
        }
        List<String> done = new ArrayList<>();
        bills.forEach(b -> done.add(b.getString("billno")));
        out.add(operation + " done: " + String.join(",", done));
        return out;
    }

    private static String message(RuntimeException e) {
        return e instanceof KDBizException ? e.getMessage() : e.toString();
    }
}
