package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void beginInit();

    void endInit();

    boolean isInitialized();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void createNewData();

    void updateEntryCache(kd.bos.dataentity.entity.DynamicObjectCollection rows);

    void updateCache();

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void clearNoDataRow();

    void setValue(String key, Object value, int row, int parentRow);

    void moveEntryRowDown(String entryKey, int row);
    /** Sets a value as loaded data: no propertyChanged, no change mark. */
    void initValue(String key, Object value, int row);
}
