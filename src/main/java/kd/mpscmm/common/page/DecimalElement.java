/*
 * Builds a decimal column with a DecimalProp for the data and a DecimalEdit for the control.
 */
package kd.mpscmm.common.page;

import kd.bos.entity.property.DecimalProp;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

/**
 * A decimal column built at run time.
 */
public class DecimalElement extends Element {
    public DecimalElement(String name, String caption) {
        super(name, caption, new DecimalProp());
    }

    /**
     * Delegates to the two-argument constructor, so the entry key has no effect on the column.
     */
    public DecimalElement(String name, String caption, String entryKey) {
        this(name, caption);
    }

    @Override
    protected FieldEdit createEdit() {
        return new DecimalEdit();
    }
}
