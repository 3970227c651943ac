/*
 * Matches each bill to the newest cost type whose set fields equal the bill's and whose effective
 * date is not after the bill's date. All cost types are read once, and each bill is tested against
 * them in date order.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本类型
 */
public class CostTypeHelper {

    /**
     * 按单据匹配成本类型：成本类型上有值的字段须与单据一致（表头没有的字段取首行分录），生效日期不晚于单据的审核日期，取生效日期最新的
     *
     * @param fields 参与匹配的字段，auditdate为比较生效日期的单据日期
     * @return 单据id -> 成本类型id，匹配不到的单据没有key
     */
    public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills, String[] fields) {
        Map<Long, Long> result = new HashMap<>(16);
        StringBuilder select = new StringBuilder("id,effectdate");
        for (String field : fields) {
            // auditdate is read only from the bill; on the cost type side that test uses
            // effectdate.
            if (!"auditdate".equals(field)) {
                select.append(',').append(field);
            }
        }
        // 按生效日期倒序，第一条匹配的即为最新
        DynamicObjectCollection costTypes = QueryServiceHelper.query("cal_bd_costtype", select.toString(), null, "effectdate desc,id desc");
        for (DynamicObject bill : bills) {
            for (DynamicObject costType : costTypes) {
                if (isMatch(bill, costType, fields)) {
                    result.put(bill.getLong("id"), costType.getLong("id"));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Fails on the first field that differs; fields the cost type leaves as "0" impose nothing,
     * the same as empty ones.
     */
    private static boolean isMatch(DynamicObject bill, DynamicObject costType, String[] fields) {
        for (String field : fields) {
            if ("auditdate".equals(field)) {
                Date effectDate = costType.getDate("effectdate");
                // A null effective date imposes no date limit, and a date equal to the bill's
                // still matches.
                if (effectDate != null && effectDate.after(bill.getDate(field))) {
                    return false;
                }
                continue;
            }
            String value = costType.getString(field);
            // 为空表示不限
            if (value == null || value.isEmpty() || "0".equals(value)) {
                continue;
            }
            // A field not on the header's entity type is read from the first entry, so such a bill
            // needs at least one entry.
            DynamicObject source = bill.getDataEntityType().getProperties().containsKey(field) ? bill
                    : bill.getDynamicObjectCollection("entryentity").get(0);
            // Values are compared as strings, so ids match by their decimal text.
            if (!value.equals(source.getString(field))) {
                return false;
            }
        }
        return true;
    }
}
