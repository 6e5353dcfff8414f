package kd.bos.stub;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the platform's picture selector form: the user types the picture's path into "value"
 * and clicks btnok; the form returns {"value": path} to its opener and closes.
 */
public class PictureSelectorPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Map<String, Object> data = new HashMap<>();
        data.put("value", getModel().getValue("value"));
        getView().returnDataToParent(data);
        getView().close();
    }
}
