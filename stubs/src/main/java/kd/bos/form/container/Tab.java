package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.stub.Client;

/** Stand-in for the platform's tab control: the active page; a user's select fires tabSelected. */
public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String activeTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        activeTab = tabKey;
        Client.say((kd.bos.mvc.form.FormView) view, "tab", key + " shows " + tabKey);
    }

    @Override
    public String state() {
        return activeTab == null ? null : "active " + activeTab;
    }

    public String getCurrentTab() {
        return activeTab;
    }

    /** A user's select of a page. */
    public void selectTab(String tabKey) {
        activeTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
