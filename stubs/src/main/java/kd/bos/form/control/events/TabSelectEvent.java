package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TabSelectEvent extends EventObject {
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
