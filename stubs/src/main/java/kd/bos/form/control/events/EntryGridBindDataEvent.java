package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class EntryGridBindDataEvent extends EventObject {
    public EntryGridBindDataEvent(Object source) {
        super(source);
    }
}
