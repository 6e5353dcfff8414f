package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BillTreeBuildParameter {
    private final MainEntityType mainType;
    private boolean includePKField;
    private boolean onlyPhysicsField = true;
    private IDataEntityProperty matchedProperty;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }
}
