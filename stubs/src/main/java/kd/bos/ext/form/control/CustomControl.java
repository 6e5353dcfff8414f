package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Client;

/**
 * Stand-in for the platform's custom (front-end) control: what a plug-in sends to it is shown to the
 * user; the control's events come from the console's custom command.
 */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Client.say((FormView) view, "control " + key, JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }
}
