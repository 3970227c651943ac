/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.host;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityField;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * The platform's database on H2: opened from a JDBC URL, tables made from the entity metadata,
 * the preset SQL files (classpath folder preset/) run, one connection shared by all calls.
 */
public class Database {
    public static final String DEFAULT_URL = "jdbc:h2:file:./target/cal";
    private static Connection connection;

    public static synchronized Connection connection() {
        if (connection == null) {
            open(System.getProperty("db", DEFAULT_URL));
        }
        return connection;
    }

    public static synchronized void open(String url) {
        try {
            if (connection != null) {
                connection.close();
            }
            if (!url.toUpperCase().contains("DATABASE_TO_LOWER")) {
                url += ";DATABASE_TO_LOWER=TRUE";
            }
            connection = DriverManager.getConnection(url, "sa", "");
            try (Statement st = connection.createStatement()) {
                st.execute("create sequence if not exists kd_id_seq start with 1000000000000");
                for (MainEntityType type : EntityMetadataCache.getAllTypes()) {
                    createTables(st, type);
                }
            }
            for (File file : resources("preset", ".sql")) {
                runScript(file.getPath());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void createTables(Statement st, EntityType type) throws SQLException {
        st.execute("create table if not exists " + type.table + " (" + type.pkColumn + " bigint primary key)");
        if (type.parentColumn != null) {
            st.execute("alter table " + type.table + " add column if not exists " + type.parentColumn + " bigint default 0");
        }
        for (Object p : type.getProperties().values()) {
            EntityField f = (EntityField) p;
            String sqlType;
            switch (f.type) {
                case "string": sqlType = "varchar(2000) default ''"; break;
                case "int": sqlType = "int default 0"; break;
                case "decimal": sqlType = "decimal(30,10) default 0"; break;
                case "date": sqlType = "timestamp"; break;
                case "boolean": sqlType = "boolean default false"; break;
                default: sqlType = "bigint default 0";
            }
            st.execute("alter table " + type.table + " add column if not exists " + f.column + " " + sqlType);
        }
        for (EntryType entry : type.entries.values()) {
            createTables(st, entry);
        }
    }

    /** The files ending in suffix in a classpath folder, by name. */
    public static List<File> resources(String folder, String suffix) {
        List<File> files = new ArrayList<>();
        try {
            for (URL url : Collections.list(Database.class.getClassLoader().getResources(folder))) {
                File[] found = new File(url.toURI()).listFiles((d, n) -> n.endsWith(suffix));
                Arrays.sort(found);
                files.addAll(Arrays.asList(found));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + folder + ": " + e.getMessage(), e);
        }
        return files;
    }

    public static void runScript(String path) {
        execute("runscript from '" + path.replace("'", "''") + "'", Collections.emptyList());
    }

    public static long nextId() {
        return ((Number) query("select next value for kd_id_seq as id", Collections.emptyList()).get(0).get("id")).longValue();
    }

    /** Rows as maps from the lower-case column label to the value (timestamps as Date). */
    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof Timestamp) {
                        v = new Date(((Timestamp) v).getTime());
                    } else if (v instanceof java.sql.Date) {
                        v = new Date(((java.sql.Date) v).getTime());
                    }
                    row.put(meta.getColumnLabel(i).toLowerCase(), v);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static List<String> columns(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare("select * from (" + sql + ") c where 1 = 0", params); ResultSet rs = ps.executeQuery()) {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
            }
            return names;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static int execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static void executeBatch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, jdbcValue(row[i]));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, jdbcValue(params.get(i)));
        }
        return ps;
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return v;
    }

    /** Runs work in one transaction: committed when it returns, rolled back when it throws. */
    public static void inTransaction(Runnable work) {
        Connection c = connection();
        try {
            c.setAutoCommit(false);
            try {
                work.run();
                c.commit();
            } catch (RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
