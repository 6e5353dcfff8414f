package kd.bos.metadata.form.control;

import java.io.Serializable;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FieldAp implements Serializable {
    private String lock;
    private boolean hidden;

    /** The statuses in which the field is locked, e.g. "new,edit". */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    private String id;
    private String key;
    private kd.bos.dataentity.entity.LocaleString name;
    private boolean fireUpdEvt;
    private kd.bos.metadata.entity.commonfield.Field field;

    public String getKey() {
        return key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public kd.bos.metadata.entity.commonfield.Field getField() {
        return field;
    }

    public void setField(kd.bos.metadata.entity.commonfield.Field field) {
        this.field = field;
    }

    /** The client metadata of the field control. */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", id);
        m.put("key", key);
        m.put("name", name == null ? null : name.toString());
        m.put("type", field == null ? null : field.getClass().getSimpleName());
        return m;
    }
}
