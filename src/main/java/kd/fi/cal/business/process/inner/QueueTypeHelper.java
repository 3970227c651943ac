/*
 * Defines the two queue codes and gives each cost adjustment entry one of them from its account
 * type; the queuetype set here is what IntimeBufferPoolHandle reads.
 */
package kd.fi.cal.business.process.inner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * 核算队列类型
 */
public class QueueTypeHelper {

    /** 及时核算队列 */
    public static final String INTIME_QUEUE = "A";

    /** 期末核算队列 */
    public static final String PERIODEND_QUEUE = "B";

    /**
     * 成本调整单分录：移动平均法、先进先出法进及时队列，其余进期末队列
     */
    public static void assingQueueType4CostAdjust(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                String accountType = entry.getString("accounttype");
                // Moving average ("A") and FIFO ("B") go to the in-time queue; standard cost, or a
                // missing or unknown account type, goes to the period-end queue.
                boolean inTime = AccountTypeEnum.MOVING_AVERAGE.getValue().equals(accountType) || AccountTypeEnum.FIFO.getValue().equals(accountType);
                // Set in memory only; nothing is saved here.
                entry.set("queuetype", inTime ? INTIME_QUEUE : PERIODEND_QUEUE);
            }
        }
    }
}
