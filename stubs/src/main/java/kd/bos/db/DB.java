/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.host.Database;

/** SQL on the one database; the route key names no other. */
public class DB {
    public static DataSet queryDataSet(String algoKey, String routeKey, String sql) {
        return new DataSet(sql, Collections.emptyList());
    }

    public static DataSet queryDataSet(String algoKey, String routeKey, String sql, Object[] params) {
        return new DataSet(sql, Arrays.asList(params));
    }

    public static int execute(String routeKey, String sql, Object... params) {
        return Database.execute(sql, Arrays.asList(params));
    }

    /** New record ids, from the one sequence that all records take their ids from. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.nextId();
        }
        return ids;
    }

    public static void executeBatch(String routeKey, String sql, List<Object[]> params) {
        Database.executeBatch(sql, params);
    }
}
