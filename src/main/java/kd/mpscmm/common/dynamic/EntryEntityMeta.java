/*
 * Holds the column metas of one entry grid and applies them to a view. registerEntryProp adds
 * their properties to the entry type, registerEntryEdit adds their edits to a grid from
 * getControl, and loadView refreshes the entry on the client. The same items list drives both the
 * data side and the control side, so the two stay in the same order.
 */
package kd.mpscmm.common.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * An entry whose columns are built at run time, one per item.
 */
public class EntryEntityMeta implements Serializable {
    private final String entryKey;
    /**
     * setItems stores a copy, but getItems returns the live list, so callers can add columns in
     * place.
     */
    private List<BaseMeta> items = new ArrayList<>();

    public EntryEntityMeta(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<BaseMeta> getItems() {
        return items;
    }

    public void setItems(List<BaseMeta> items) {
        this.items = new ArrayList<>(items);
    }

    /** Sends the entry with its columns to the client. */
    public void loadView(IFormView view) {
        view.updateView(entryKey);
    }

    public EntryGrid getControl(IFormView view) {
        // Builds a new grid object on each call; it only binds the entry key to the view, and no
        // columns are added until registerEntryEdit is called.
        EntryGrid grid = new EntryGrid();
        grid.setKey(entryKey);
        grid.setView(view);
        return grid;
    }

    /** Adds a property per column to the entry's type (copies, so the items stay as they are). */
    public void registerEntryProp(EntryType entryType) {
        for (BaseMeta item : items) {
            entryType.registerProperty(item.property().clone());
        }
    }

    /** Registers the column edits on the grid, so the grid knows its columns' controls. */
    public void registerEntryEdit(EntryGrid grid, IFormView view) {
        for (BaseMeta item : items) {
            // Edits are added in item order, so calling this twice on the same grid adds each edit
            // twice.
            grid.getItems().add(item.getControl(view));
        }
    }
}
