package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeShowBillFormEvent extends EventObject {
    private final FormShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }
}
