package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class StepEvent extends EventObject {
    private final int value;

    public StepEvent(Object source, int value) {
        super(source);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
