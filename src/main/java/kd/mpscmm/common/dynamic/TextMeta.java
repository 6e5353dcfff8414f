/*
 * Defines a text column meta with a TextProp for the data and a TextEdit for the control, both
 * named after the column. entryKey only records which entry the column belongs to and is read back
 * through getEntryKey.
 */
package kd.mpscmm.common.dynamic;

import kd.bos.entity.property.TextProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

/**
 * A text column of an entry.
 */
public class TextMeta extends BaseMeta {
    private final String entryKey;

    public TextMeta(String name, String caption, String entryKey) {
        super(name, caption, new TextProp());
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    @Override
    protected FieldEdit createEdit() {
        return new TextEdit();
    }
}
