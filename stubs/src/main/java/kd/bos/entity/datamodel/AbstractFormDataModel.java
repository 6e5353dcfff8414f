package kd.bos.entity.datamodel;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
