package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public DataEntityPropertyCollection(Collection<IDataEntityProperty> properties) {
        super(properties);
    }

    public IDataEntityProperty get(String name) {
        return stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }
}
