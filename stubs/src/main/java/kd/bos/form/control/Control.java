package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user's click: beforeClick, then click unless cancelled. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(clickListeners)) {
                l.click(new EventObject(this));
            }
        }
    }

    /** What the client shows of this control beyond its value, or null (the console prints it). */
    public String state() {
        return null;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }
}

