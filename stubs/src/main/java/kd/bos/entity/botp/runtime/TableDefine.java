package kd.bos.entity.botp.runtime;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TableDefine {
    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Object getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
