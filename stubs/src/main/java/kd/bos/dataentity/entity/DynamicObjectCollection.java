package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    public int getRowCount() {
        return size();
    }
}
