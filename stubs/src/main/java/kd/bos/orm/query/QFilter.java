/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.orm.query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * A condition on a property (or an expression text), with further conditions joined by and/or,
 * grouped left to right: a.and(b).or(c) is ((a and b) or c).
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
        this.expression = null;
    }

    private QFilter(String expression) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
    }

    public static QFilter of(String expression) {
        return new QFilter(expression);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }


    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The expression text, values written in it (as DataSet.where takes it). */
    @Override
    public String toString() {
        return toSql(p -> p, null);
    }

    /**
     * The condition as SQL: column maps each property to its SQL, and values go into params as
     * placeholders (written in the text when params is null).
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = expression != null ? expression : leaf(column, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(column, params) + ")";
        }
        return sql;
    }

    private String leaf(Function<String, String> column, List<Object> params) {
        String col = column.apply(property);
        if (cp.equals("is null") || cp.equals("is not null")) {
            return col + " " + cp;
        }
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return cp.equals("in") ? "1 <> 1" : "1 = 1";
            }
            List<String> items = new ArrayList<>();
            for (Object v : values) {
                items.add(value(v, params));
            }
            return col + " " + cp + " (" + String.join(",", items) + ")";
        }
        if (value == null) {
            return col + (cp.equals("=") ? " is null" : " is not null");
        }
        return col + " " + ("!=".equals(cp) ? "<>" : cp) + " " + value(value, params);
    }

    private static String value(Object v, List<Object> params) {
        if (params != null) {
            params.add(v);
            return "?";
        }
        if (v instanceof String) {
            return "'" + ((String) v).replace("'", "''") + "'";
        }
        if (v instanceof Date) {
            return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return String.valueOf(v);
    }
}
