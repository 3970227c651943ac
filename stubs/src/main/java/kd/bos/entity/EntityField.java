/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field declared in an entity's metadata file. */
public class EntityField implements IDataEntityProperty {
    public final String name;
    /** string, long, int, decimal, date, boolean or ref. */
    public final String type;
    public final String refEntity;
    public final String column;
    private final EntityType parent;

    EntityField(EntityType parent, String name, String type, String refEntity, String column) {
        this.parent = parent;
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.column = column;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EntityType getParent() {
        return parent;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }
}
