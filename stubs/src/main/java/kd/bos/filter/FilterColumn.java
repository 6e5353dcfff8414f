package kd.bos.filter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FilterColumn {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
