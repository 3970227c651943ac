/* Stand-in for the ERP platform (not the real platform): the smallest working replacement, see README. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A bill as a validator sees it. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
