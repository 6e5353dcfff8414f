package kd.bos.ext.form.control;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Client;

/** Stand-in for the platform's custom front-end control: the data sent to it is shown to the user. */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        Client.say((FormView) view, "control " + key + " data", String.valueOf(data instanceof java.util.Map ? new java.util.TreeMap<>((java.util.Map<?, ?>) data) : data));
    }

    public Object getData() {
        return data;
    }
}
