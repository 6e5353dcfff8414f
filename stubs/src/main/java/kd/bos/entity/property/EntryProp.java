package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class EntryProp extends DynamicProperty {
    private EntryType itemType;

    { propertyType = DynamicObjectCollection.class; }

    public EntryType getItemType() {
        return itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }
}
