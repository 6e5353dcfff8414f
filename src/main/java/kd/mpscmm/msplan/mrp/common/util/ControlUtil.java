/*
 * Writes a field value back quietly and redraws the field.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 控件工具
 */
public class ControlUtil {
    /**
     * Puts a value back into a field without firing the change events again, and refreshes the field.
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String field, Object value) {
        // endInit sits in finally, so a failing set never leaves the model in init mode.
        // updateView runs afterwards to push the value to the screen.
        model.beginInit();
        try {
            model.setValue(field, value);
        } finally {
            model.endInit();
        }
        view.updateView(field);
    }
}
