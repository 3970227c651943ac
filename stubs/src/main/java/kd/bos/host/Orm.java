/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityField;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The ORM: entity queries with dotted paths turned into SQL joins (entries and sub-entries joined
 * only when a path uses them, refs joined to their header table), whole records loaded, and saved
 * by inserting new ones and updating only the values changed since load.
 */
public class Orm {
    private final MainEntityType main;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    private Orm(String entity) {
        this.main = EntityMetadataCache.getDataEntityType(entity);
    }

    /** The SQL of one path from the header, adding the joins it needs. */
    private String column(String path) {
        String[] parts = path.trim().toLowerCase(Locale.ROOT).split("\\.");
        EntityType cur = main;
        String alias = "h";
        String key = "";
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            boolean last = i == parts.length - 1;
            if ("id".equals(p)) {
                return alias + "." + cur.pkColumn;
            }
            EntryType entry = cur.entry(p);
            if (entry != null) {
                key += "." + p;
                alias = join(key, entry.table, entry.parentColumn, alias + "." + cur.pkColumn);
                cur = entry;
                if (last) {
                    return alias + "." + entry.pkColumn;
                }
                continue;
            }
            EntityField f = cur.field(p);
            if (f == null && p.endsWith("_id") && cur.field(p.substring(0, p.length() - 3)) != null) {
                return alias + "." + cur.field(p.substring(0, p.length() - 3)).column;
            }
            if (f == null) {
                IDataEntityProperty found = cur.findProperty(p);
                if (found == null) {
                    throw new IllegalArgumentException("No property " + path + " in " + main.getName());
                }
                List<EntityType> chain = new ArrayList<>();
                for (EntityType t = found.getParent(); t != cur; t = t.parentType) {
                    chain.add(0, t);
                }
                for (EntityType t : chain) {
                    key += "." + t.getName();
                    alias = join(key, t.table, t.parentColumn, alias + "." + t.parentType.pkColumn);
                }
                cur = found.getParent();
                f = (EntityField) found;
            }
            if (last) {
                return alias + "." + f.column;
            }
            if (!f.isRef()) {
                throw new IllegalArgumentException("No property " + path + " in " + main.getName());
            }
            key += "." + p;
            cur = EntityMetadataCache.getDataEntityType(f.refEntity);
            alias = join(key, cur.table, "fid", alias + "." + f.column);
        }
        return alias + "." + cur.pkColumn;
    }

    private String join(String key, String table, String column, String to) {
        String alias = aliases.get(key);
        if (alias == null) {
            alias = "j" + aliases.size();
            aliases.put(key, alias);
            joins.append(" left join ").append(table).append(' ').append(alias)
                    .append(" on ").append(alias).append('.').append(column).append(" = ").append(to);
        }
        return alias;
    }

    private String where(QFilter[] filters) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    parts.add("(" + filter.toSql(this::column, params) + ")");
                }
            }
        }
        return parts.isEmpty() ? "" : " where " + String.join(" and ", parts);
    }

    private String selectSql(String selectFields, QFilter[] filters, String orderBy) {
        List<String> items = new ArrayList<>();
        for (String item : Expr.splitList(selectFields)) {
            String[] a = Expr.alias(item);
            String expr = Character.isLetter(a[0].charAt(0)) ? column(a[0]) : a[0];
            items.add(expr + " as " + Expr.quote(a[1]));
        }
        String where = where(filters);
        String order = "";
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> orders = new ArrayList<>();
            for (String o : orderBy.split(",")) {
                String[] w = o.trim().split("\\s+");
                orders.add(column(w[0]) + (w.length > 1 ? " " + w[1] : ""));
            }
            order = " order by " + String.join(", ", orders);
        }
        return "select " + String.join(", ", items) + " from " + main.table + " h" + joins + where + order;
    }

    public static kd.bos.algo.DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Orm orm = new Orm(entity);
        String sql = orm.selectSql(selectFields, filters, orderBy);
        return new kd.bos.algo.DataSet(sql, orm.params);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Orm orm = new Orm(entity);
        String sql = orm.selectSql(selectFields, filters, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> values : Database.query(sql, orm.params)) {
            DynamicObject row = new DynamicObject(null, null, false);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        Orm orm = new Orm(entity);
        String where = orm.where(filters);
        return !Database.query("select 1 from " + orm.main.table + " h" + orm.joins + where + " limit 1", orm.params).isEmpty();
    }

    /** Whole records (all entries) chosen by the filters, in key order. */
    public static DynamicObject[] load(String entity, QFilter[] filters) {
        Orm orm = new Orm(entity);
        String where = orm.where(filters);
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : Database.query("select distinct h.fid as id from " + orm.main.table + " h" + orm.joins + where + " order by h.fid", orm.params)) {
            ids.add(row.get("id"));
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            records.add(new DynamicObject(orm.main, id, false));
        }
        fill(orm.main, records);
        return records.toArray(new DynamicObject[0]);
    }

    /** Reads the values of a ref that held only its id. */
    public static void read(DynamicObject ref) {
        fill(ref.getDataEntityType(), Collections.singletonList(ref));
    }

    private static void fill(EntityType type, List<DynamicObject> records) {
        if (records.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        List<String> marks = new ArrayList<>();
        for (DynamicObject r : records) {
            byPk.put(r.getPkValue(), r);
            marks.add("?");
        }
        String in = " in (" + String.join(",", marks) + ")";
        List<Object> keys = new ArrayList<>(byPk.keySet());
        for (Map<String, Object> row : Database.query("select * from " + type.table + " where " + type.pkColumn + in, keys)) {
            DynamicObject r = byPk.get(row.get(type.pkColumn));
            for (IDataEntityProperty p : type.getProperties().values()) {
                r.putValue((EntityField) p, row.get(((EntityField) p).column));
            }
        }
        for (EntryType entry : type.entries.values()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Map<String, Object> row : Database.query("select " + entry.pkColumn + " as pk, " + entry.parentColumn + " as parent from "
                    + entry.table + " where " + entry.parentColumn + in + " order by " + entry.pkColumn, keys)) {
                DynamicObject parent = byPk.get(row.get("parent"));
                DynamicObject r = new DynamicObject(entry, row.get("pk"), false);
                r.setParent(parent);
                parent.getDynamicObjectCollection(entry.getName()).add(r);
                rows.add(r);
            }
            fill(entry, rows);
        }
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity), null, true);
    }

    public static void save(DynamicObject[] records) {
        for (DynamicObject r : records) {
            save(r, null);
        }
    }

    private static void save(DynamicObject r, Object parentPk) {
        EntityType type = r.getDataEntityType();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties().values()) {
            EntityField f = (EntityField) p;
            if (r.isNew() ? r.get(f.name) != null : r.getDirty().contains(f.name)) {
                columns.add(f.column);
                Object v = r.get(f.name);
                values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : f.isRef() && v == null ? 0L : v);
            }
        }
        Object pk = r.getPkValue();
        if (r.isNew()) {
            if (pk == null || ((Number) pk).longValue() == 0) {
                pk = Database.nextId();
            }
            columns.add(type.pkColumn);
            values.add(pk);
            if (type.parentColumn != null) {
                columns.add(type.parentColumn);
                values.add(parentPk);
            }
            Database.execute("insert into " + type.table + " (" + String.join(",", columns) + ") values ("
                    + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values);
        } else if (!columns.isEmpty()) {
            values.add(pk);
            Database.execute("update " + type.table + " set " + String.join(" = ?, ", columns) + " = ? where " + type.pkColumn + " = ?", values);
        }
        r.markSaved(pk);
        for (EntryType entry : type.entries.values()) {
            for (DynamicObject row : r.getDynamicObjectCollection(entry.getName())) {
                row.setParent(r);
                save(row, pk);
            }
        }
    }
}
