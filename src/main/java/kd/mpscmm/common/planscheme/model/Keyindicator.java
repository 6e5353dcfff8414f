/*
 * Serializable bean of one key indicator: its id, number, name, type code, and whether its values
 * can be edited. The getters and setters are plain and do no checks.
 */
package kd.mpscmm.common.planscheme.model;

import java.io.Serializable;

/**
 * 关键数字
 */
public class Keyindicator implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The id is zero and editable is false until they are set, because primitives have no null.
     */
    private long id;
    private String number;
    private String name;
    private String type;
    private boolean editable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
