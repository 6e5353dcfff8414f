/*
 * Builds an integer column with an IntegerProp for the data and an IntegerEdit for the control,
 * both keyed by the column name.
 */
package kd.mpscmm.common.page;

import kd.bos.entity.property.IntegerProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;

/**
 * An integer column built at run time.
 */
public class IntegerElement extends Element {
    public IntegerElement(String name, String caption) {
        super(name, caption, new IntegerProp());
    }

    @Override
    protected FieldEdit createEdit() {
        return new IntegerEdit();
    }
}
