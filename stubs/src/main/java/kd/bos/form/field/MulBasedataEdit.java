package kd.bos.form.field;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the platform's multi-select base-data field: the rows chosen in its F7 list become its values. */
public class MulBasedataEdit extends BasedataEdit {
    @Override
    public void f7Closed(String actionId, Object returnData) {
        if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            view.getModel().setValue(key, ((ListSelectedRowCollection) returnData).getPrimaryKeyValues());
        }
    }
}
