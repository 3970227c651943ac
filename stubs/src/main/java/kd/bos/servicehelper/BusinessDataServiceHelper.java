/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

/** Whole records with all their entries; the select list does not narrow what is loaded. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Orm.load(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = Orm.load(entity, new QFilter("id", "=", pk).toArray());
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : Orm.load(entity, filters)) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Orm.newObject(entity);
    }
}
