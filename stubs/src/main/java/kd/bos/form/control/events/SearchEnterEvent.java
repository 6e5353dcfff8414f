package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SearchEnterEvent extends EventObject {
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
