package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user types the text and presses enter. */
    public void search(String text) {
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
