package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Control helpers for form plug-ins.
 */
public class ControlUtil {

    /**
     * Puts a value back into a field (to revert or clear it) without running the plug-ins' change
     * logic again, and refreshes the field on the view.
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String field, Object value) {
        model.beginInit();
        model.setValue(field, value);
        model.endInit();
        view.updateView(field);
    }
}
