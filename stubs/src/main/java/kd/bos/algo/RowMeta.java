package kd.bos.algo;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
