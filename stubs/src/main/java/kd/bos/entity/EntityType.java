/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A header, entry or sub-entry: its table, primary key, link to its parent and fields. */
public class EntityType {
    final String name;
    public final String table;
    public final String pkColumn;
    /** Column holding the parent's key (null for a header). */
    public final String parentColumn;
    public final EntityType parentType;
    final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    public final Map<String, EntryType> entries = new LinkedHashMap<>();

    EntityType(String name, String table, String pkColumn, String parentColumn, EntityType parentType) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
        this.parentType = parentType;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public EntityField field(String name) {
        return (EntityField) properties.get(name);
    }

    public EntryType entry(String name) {
        return entries.get(name.toLowerCase(Locale.ROOT));
    }

    /** Searches this type, then its entries and their sub-entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        for (EntryType entry : entries.values()) {
            if (p == null) {
                p = entry.findProperty(name);
            }
        }
        return p;
    }
}
