/*
 * Groups column elements under one entry key and applies them in two steps: registerEntryProp adds
 * their properties to the entry's data type, and build sets each column's visibility and enabled
 * state on the view from its layout. getControl gives the grid bound to the entry key.
 */
package kd.mpscmm.common.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * An entry grid whose columns are built at run time: each item is one column.
 */
public class EntryElement extends Element {
    private List<Element> items = new ArrayList<>();

    public EntryElement(String entryKey) {
        // The entry key serves as both name and caption, and no property is set.
        super(entryKey, entryKey);
    }

    public List<Element> getItems() {
        return items;
    }

    public void setItems(List<Element> items) {
        // A copy is stored, so later changes to the caller's list leave the columns alone;
        // getItems still returns the live list.
        this.items = new ArrayList<>(items);
    }

    /** Adds a property per column to the entry's type (copies, so this element stays as it is). */
    public void registerEntryProp(EntryType entryType) {
        for (Element item : items) {
            entryType.registerProperty(item.property.clone());
        }
    }

    /** Lays the columns out on the view: hidden columns are hidden, columns locked for new data are locked. */
    public void build(IFormView view) {
        for (Element item : items) {
            String lock = item.fieldAp.getLock();
            view.setVisible(!item.fieldAp.isHidden(), item.name);
            // The lock is a comma-separated list of states, and a column is disabled only when
            // "new" is one of them: "new,edit" disables it, while "edit" or null leaves it
            // enabled. The parts are not trimmed, so "edit, new" does not match.
            view.setEnable(lock == null || !Arrays.asList(lock.split(",")).contains("new"), item.name);
        }
    }

    @Override
    public EntryGrid getControl(IFormView view) {
        EntryGrid grid = new EntryGrid();
        grid.setKey(name);
        grid.setView(view);
        return grid;
    }
}
