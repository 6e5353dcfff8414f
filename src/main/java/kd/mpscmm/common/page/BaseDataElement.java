/*
 * Builds a base data column: the property is a BasedataProp bound to the given entity number, and
 * the control is a BasedataEdit; Element keys both by the column name.
 */
package kd.mpscmm.common.page;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;

/**
 * A base data column built at run time: it takes a record of the named entity, picked through F7.
 */
public class BaseDataElement extends Element {
    public BaseDataElement(String name, String caption, String baseEntityNumber) {
        super(name, caption, new BasedataProp());
        ((BasedataProp) property).setBaseEntityId(baseEntityNumber);
    }

    @Override
    protected FieldEdit createEdit() {
        return new BasedataEdit();
    }
}
