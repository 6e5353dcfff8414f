package kd.bos.form.container;

import kd.bos.form.control.Control;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Tab extends Control {
    private String activeTab;

    public void activeTab(String tabKey) {
        activeTab = tabKey;
    }

    @Override
    public String state() {
        return activeTab == null ? null : "active " + activeTab;
    }
}
