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

    /** The index of the field, or -1 (with failOnMissing false) when there is none. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }
}
