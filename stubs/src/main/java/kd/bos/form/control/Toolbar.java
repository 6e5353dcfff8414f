package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void itemClick(String itemKey, String operationKey) {
        kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }
}
