/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity;

public class EntryType extends EntityType {
    EntryType(String name, String table, String pkColumn, String parentColumn, EntityType parentType) {
        super(name, table, pkColumn, parentColumn, parentType);
    }
}
