/*
 * Builds a long column with a LongProp; it keeps Element's plain FieldEdit and exposes its layout
 * so callers can hide or lock the column.
 */
package kd.mpscmm.common.page;

import kd.bos.entity.property.LongProp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * A whole-number (long) column of an entry built at run time.
 */
public class LongElement extends Element {
    public LongElement(String name, String caption, String entryKey) {
        super(name, caption, new LongProp());
    }

    public FieldAp getFieldAp() {
        return fieldAp;
    }
}
