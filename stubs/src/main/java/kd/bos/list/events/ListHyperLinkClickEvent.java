package kd.bos.list.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ListHyperLinkClickEvent extends EventObject {
    private final String key;

    public ListHyperLinkClickEvent(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
