/*
 * Round-trips a colour: the caller's value from custom parameter color seeds the color field on
 * create, and OK returns the field's current value to the opener and closes.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Colour picker (msplan_color_select): opens with the caller's colour (custom param "color") and
 * returns the chosen colour on OK.
 */
public class ColorSelectPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object color = this.getView().getFormShowParameter().getCustomParam("color");
        this.getModel().setValue("color", color);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The raw field value is returned, not wrapped in a map.
        this.getView().returnDataToParent(this.getModel().getValue("color"));
        this.getView().close();
    }
}
