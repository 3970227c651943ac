/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

public class SaveServiceHelper {
    /** Inserts new records and writes only the values changed since load. */
    public static DynamicObject[] save(DynamicObject[] records) {
        Orm.save(records);
        return records;
    }
}
