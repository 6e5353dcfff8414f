package kd.bos.list;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ColumnDesc {
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
