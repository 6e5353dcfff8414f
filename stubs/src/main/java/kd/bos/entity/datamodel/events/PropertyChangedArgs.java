package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class PropertyChangedArgs extends EventObject {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Object source, IDataEntityProperty property, ChangeData[] changeSet) {
        super(source);
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
