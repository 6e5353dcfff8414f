package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** Stand-in for the platform's search box: a user's Enter fires the listeners with the text typed. */
public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public void enter(String text) {
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
