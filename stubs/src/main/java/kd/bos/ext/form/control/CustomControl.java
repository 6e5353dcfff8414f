package kd.bos.ext.form.control;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;

/**
 * Stand-in for the platform's custom (client-drawn) control: written from the project's calls only.
 * It keeps the data last sent to the client, which the console shows.
 */
public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String state() {
        return data == null ? null : SerializationUtils.toJsonString(data);
    }
}
