/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.dataentity.metadata;

import kd.bos.entity.EntityType;

public interface IDataEntityProperty {
    String getName();

    /** The MainEntityType or EntryType that holds the field. */
    EntityType getParent();
}
