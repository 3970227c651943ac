/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Expr;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> items = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add("l." + Expr.quote(leftField) + " = r." + Expr.quote(rightField));
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            items.add("l." + Expr.quote(f) + " as " + Expr.quote(f));
        }
        for (String f : rightFields) {
            items.add("r." + Expr.quote(f) + " as " + Expr.quote(f));
        }
        return this;
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>(left.params);
        params.addAll(right.params);
        return new DataSet("select " + String.join(", ", items) + " from (" + left.sql + ") l "
                + (type == JoinType.LEFT ? "left" : "inner") + " join (" + right.sql + ") r on "
                + (conditions.isEmpty() ? "1 = 1" : String.join(" and ", conditions)), params);
    }
}
