package kd.bos.entity.report;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class CellStyle {
    private String backColor;
    private String fieldKey;
    private int row;

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
