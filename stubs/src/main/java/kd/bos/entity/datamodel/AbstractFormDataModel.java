package kd.bos.entity.datamodel;

import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractFormDataModel implements IDataModel {
    /** New entry rows with the setter's values; rows made between beginInit and endInit fire no events. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
        int[] rows = new int[vs.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            for (Map.Entry<String, Object> v : vs.getRow(i).entrySet()) {
                setValue(v.getKey(), v.getValue(), rows[i]);
            }
        }
        return rows;
    }
}
