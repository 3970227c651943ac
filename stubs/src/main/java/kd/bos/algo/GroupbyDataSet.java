/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Expr;

public class GroupbyDataSet {
    private final DataSet source;
    private final List<String> keys = new ArrayList<>();
    private final List<String> aggregates = new ArrayList<>();
    private final List<String> windows = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        for (String field : fields) {
            keys.add(Expr.quote(field));
        }
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add("sum(" + Expr.quote(field) + ") as " + Expr.quote(field));
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add("max(" + Expr.quote(field) + ") as " + Expr.quote(field));
        return this;
    }

    /** valueField of the row with the greatest field in each group, named valueField. */
    public GroupbyDataSet maxP(String field, String valueField) {
        String top = Expr.quote("max_" + windows.size());
        windows.add("max(" + Expr.quote(field) + ") over (" + (keys.isEmpty() ? "" : "partition by " + String.join(", ", keys)) + ") as " + top);
        aggregates.add("max(case when " + Expr.quote(field) + " = " + top + " then " + Expr.quote(valueField) + " end) as " + Expr.quote(valueField));
        return this;
    }

    public DataSet finish() {
        String from = windows.isEmpty() ? source.sql : "select g.*, " + String.join(", ", windows) + " from (" + source.sql + ") g";
        List<String> items = new ArrayList<>(keys);
        items.addAll(aggregates);
        return new DataSet("select " + String.join(", ", items) + " from (" + from + ") g"
                + (keys.isEmpty() ? "" : " group by " + String.join(", ", keys)), source.params);
    }
}
