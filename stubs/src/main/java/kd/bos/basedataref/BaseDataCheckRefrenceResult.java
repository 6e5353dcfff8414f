package kd.bos.basedataref;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BaseDataCheckRefrenceResult {
    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }

    /** Where a reference was found: the referring entity, its table and its column. */
    public static class RefenceKey {
        private final String refEntityKey;
        private final String refTable;
        private final String refCol;

        public RefenceKey(String refEntityKey, String refTable, String refCol) {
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
}
