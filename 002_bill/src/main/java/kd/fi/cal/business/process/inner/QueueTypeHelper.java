package kd.fi.cal.business.process.inner;

import kd.bos.dataentity.entity.DynamicObject;

public class QueueTypeHelper {
    public static void assingQueueType4CostAdjust(DynamicObject[] bills) {
        throw new UnsupportedOperationException("TODO");
    }
}
