/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

/** Flat rows of an entity, named by alias or by the path as written. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Orm.query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.query(entity, selectFields, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.queryDataSet(entity, selectFields, filters, orderBy);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Orm.exists(entity, filters);
    }
}
