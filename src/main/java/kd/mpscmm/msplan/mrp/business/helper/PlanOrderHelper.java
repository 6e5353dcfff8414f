/*
 * Reads one custom parameter from a view's show parameter and returns it as text, or null when it
 * is unset.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.form.IFormView;

/**
 * 计划订单助手
 */
public class PlanOrderHelper {
    /**
     * A parameter that the menu opening the view passed in its custom parameters; null when absent.
     */
    public static String getMenuParams(IFormView view, String key) {
        Object value = view.getFormShowParameter().getCustomParam(key);
        return value == null ? null : value.toString();
    }
}
