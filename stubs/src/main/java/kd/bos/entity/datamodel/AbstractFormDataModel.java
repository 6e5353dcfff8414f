package kd.bos.entity.datamodel;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row per row of the setter, filled with its values; returns the new rows' indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
