package kd.bos.host;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Test helper: a fresh in-memory database with the sample data, SQL statements and single values. */
public class TestDb {
    public static void open() {
        Database.open("jdbc:h2:mem:" + UUID.randomUUID());
        Database.runScript("stubs/sample.sql");
    }

    /** Runs statements separated by ";". */
    public static void sql(String statements) {
        for (String statement : statements.split(";")) {
            if (!statement.trim().isEmpty()) {
                Database.execute(statement, Collections.emptyList());
            }
        }
    }

    public static List<Map<String, Object>> rows(String query) {
        return Database.query(query, Collections.emptyList());
    }

    /** The first column of the first row (null when there is no row). */
    public static Object value(String query) {
        List<Map<String, Object>> rows = rows(query);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    /** A decimal value without trailing zeros, for comparing with a plain number text. */
    public static String amount(String query) {
        Object v = value(query);
        return v == null ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString();
    }
}
