package kd.bos.basedataref;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refTable;
    private final String refCol;

    public BaseDataRefenceKey(String refEntityKey, String refTable, String refCol) {
        this.refEntityKey = refEntityKey;
        this.refTable = refTable;
        this.refCol = refCol;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefTable() {
        return refTable;
    }

    public String getRefCol() {
        return refCol;
    }
}
