package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BindingContext {
    private final DynamicObjectType entityType;
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public BindingContext(DynamicObjectType entityType, DynamicObject dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
