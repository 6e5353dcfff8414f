package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
