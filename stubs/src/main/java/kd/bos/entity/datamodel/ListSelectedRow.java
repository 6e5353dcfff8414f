package kd.bos.entity.datamodel;

import java.io.Serializable;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ListSelectedRow implements Serializable {
    private Object primaryKeyValue;
    private String number;
    private String name;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    private String billNo;
    private String billStatus;
    private Long mainOrgId;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }
}
