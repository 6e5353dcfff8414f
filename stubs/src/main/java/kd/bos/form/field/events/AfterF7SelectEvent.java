package kd.bos.form.field.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
