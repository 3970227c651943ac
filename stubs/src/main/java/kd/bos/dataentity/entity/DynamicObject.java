/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityField;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.host.Orm;

/**
 * A record of an entity (header, entry or sub-entry row), or a flat query row (no type). Names
 * match without regard to case; dotted names go through refs; NAME_id is a ref's id. A ref that
 * was loaded holds only its id until another of its values is read.
 */
public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> dirty = new HashSet<>();
    private Object pk;
    private DynamicObject parent;
    private boolean unread;
    private boolean isNew;

    /** A record of the type; the host fills it. */
    public DynamicObject(EntityType type, Object pk, boolean isNew) {
        this.type = type;
        this.pk = pk;
        this.isNew = isNew;
        if (type != null) {
            for (EntryType entry : type.entries.values()) {
                values.put(entry.getName(), new DynamicObjectCollection());
            }
        }
    }

    /** A ref to a record that is read when one of its values is first asked for. */
    public static DynamicObject reference(String entity, long id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity), id, false);
        ref.unread = true;
        return ref;
    }

    public Object get(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (type == null || values.containsKey(key) && !unread) {
            return values.get(key);
        }
        if ("id".equals(key)) {
            return pk;
        }
        if (unread) {
            unread = false;
            Orm.read(this);
        }
        if (values.containsKey(key) || type.field(key) != null) {
            return values.get(key);
        }
        EntityField ref = key.endsWith("_id") ? type.field(key.substring(0, key.length() - 3)) : null;
        if (ref != null && ref.isRef()) {
            DynamicObject target = (DynamicObject) values.get(ref.name);
            return target == null ? 0L : target.getPkValue();
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head == null ? null : ((DynamicObject) head).get(key.substring(dot + 1));
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (type == null) {
            values.put(key, value);
            return;
        }
        if ("id".equals(key)) {
            pk = toLong(value);
            return;
        }
        EntityField field = type.field(key);
        if (field == null && key.endsWith("_id")) {
            field = type.field(key.substring(0, key.length() - 3));
        }
        if (field == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        putValue(field, value);
        dirty.add(field.name);
    }

    /** Stores a value as the field's type holds it, not counted as a change (the host loads with it). */
    public void putValue(EntityField field, Object value) {
        Object v = value;
        if (value != null) {
            switch (field.type) {
                case "ref":
                    long id = value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : toLong(value);
                    v = id == 0 ? null : value instanceof DynamicObject ? value : reference(field.refEntity, id);
                    break;
                case "long": v = toLong(value); break;
                case "int": v = (int) toLong(value); break;
                case "decimal": v = value instanceof BigDecimal ? value : new BigDecimal(value.toString()); break;
                case "boolean": v = toBoolean(value); break;
                case "date": v = (Date) value; break;
                default: v = value.toString();
            }
        }
        values.put(field.name, v);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return pk;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** For the host's save: whether the record is not in the database yet, and what changed. */
    public boolean isNew() {
        return isNew;
    }

    public Set<String> getDirty() {
        return dirty;
    }

    public void markSaved(Object pk) {
        this.pk = pk;
        isNew = false;
        dirty.clear();
    }

    private static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }
}
