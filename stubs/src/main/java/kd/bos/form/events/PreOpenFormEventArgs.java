package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }
}
