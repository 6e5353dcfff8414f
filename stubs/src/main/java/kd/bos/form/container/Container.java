package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }
}
