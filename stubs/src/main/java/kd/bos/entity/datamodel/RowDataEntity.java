package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RowDataEntity {
    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
