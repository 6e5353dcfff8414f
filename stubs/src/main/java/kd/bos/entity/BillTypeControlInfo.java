package kd.bos.entity;

import java.util.Collection;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BillTypeControlInfo {
    private final String fieldKey;
    private final String fieldName;
    private final String fieldType;
    private final boolean mustInput;
    private final Collection<String> lockStatuses;
    private final Collection<String> hiddenStatuses;

    public BillTypeControlInfo(String fieldKey, String fieldName, String fieldType, boolean mustInput,
            Collection<String> lockStatuses, Collection<String> hiddenStatuses) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.mustInput = mustInput;
        this.lockStatuses = lockStatuses;
        this.hiddenStatuses = hiddenStatuses;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public boolean isLock(String status) {
        return lockStatuses.contains(status);
    }

    public boolean isVisible(String status) {
        return !hiddenStatuses.contains(status);
    }
}
