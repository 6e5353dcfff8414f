package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class PackageDataEvent extends EventObject {
    private final String colKey;
    private final DynamicObject rowData;
    private final int rowIndex;
    private Object formatValue;

    public PackageDataEvent(Object source, String colKey, DynamicObject rowData, int rowIndex, Object formatValue) {
        super(source);
        this.colKey = colKey;
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public String getColKey() {
        return colKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    private final java.util.Set<String> noLinkKey = new java.util.HashSet<>();

    /** Keys of the row's cells that show no hyperlink. */
    public java.util.Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
