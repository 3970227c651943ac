/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.host.Database;
import kd.bos.host.Expr;

/**
 * A DataSet is one SQL query on the database; each call wraps it in another query, and iterating
 * runs it. As on the platform, it can be used once, by a call or by reading it; copy() gives
 * another to use. Joins, unions and splits first store their inputs in temporary tables, so that
 * the queries stay small for the database to plan.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private static final AtomicLong TABLES = new AtomicLong();
    final String sql;
    final List<Object> params;
    private boolean used;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    /** Marks this DataSet used; a second use fails. */
    DataSet use() {
        if (used) {
            throw new IllegalStateException("DataSet already used, copy() it to use it again");
        }
        used = true;
        return this;
    }

    public DataSet where(String expression) {
        use();
        return new DataSet("select * from (" + sql + ") w where " + Expr.sql(expression), params);
    }

    public DataSet select(String fields) {
        return select(Expr.splitList(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            String[] a = Expr.alias(field);
            items.add(Expr.sql(a[0]) + " as " + Expr.quote(a[1]));
        }
        use();
        return new DataSet("select " + String.join(", ", items) + " from (" + sql + ") s", params);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(use(), fields);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(stored(), other.stored(), type);
    }

    public DataSet union(DataSet other) {
        return new DataSet(stored().sql + " union all " + other.stored().sql, Collections.emptyList());
    }

    private DataSet stored() {
        use();
        String table = "t_dataset_" + TABLES.incrementAndGet();
        Database.execute("create local temporary table " + table + " transactional as select * from (" + sql + ") m", params);
        return new DataSet("select * from " + table, Collections.emptyList());
    }

    public DataSet copy() {
        return new DataSet(sql, params);
    }

    /** The rows that match each filter in turn, then (with includeOther) the rows that match none. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        String sql = stored().sql;
        List<Object> params = Collections.emptyList();
        List<DataSet> parts = new ArrayList<>();
        List<String> none = new ArrayList<>();
        for (String filter : filters) {
            String condition = "coalesce((" + Expr.sql(filter) + "), false)";
            parts.add(new DataSet("select * from (" + sql + ") w where " + condition
                    + (none.isEmpty() ? "" : " and " + String.join(" and ", none)), params));
            none.add("not " + condition);
        }
        if (includeOther) {
            parts.add(new DataSet("select * from (" + sql + ") w where " + String.join(" and ", none), params));
        }
        return parts.toArray(new DataSet[0]);
    }

    public RowMeta getRowMeta() {
        return new RowMeta(Database.columns(sql, params));
    }

    @Override
    public Iterator<Row> iterator() {
        use();
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : Database.query(sql, params)) {
            rows.add(new Row(values));
        }
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
