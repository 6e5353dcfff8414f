package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's class of this name: written from the project's calls only. It tells
 * whether a user or a plug-in changed the object after it was made or loaded (changes made while
 * the model is initializing do not count).
 */
public class DataEntityState {
    private boolean bizChanged;

    public boolean isChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    private final java.util.BitSet propertyChanged = new java.util.BitSet();

    /** Marks one property (by its ordinal) as changed by the user or not. */
    public void setBizChanged(int ordinal, boolean changed) {
        propertyChanged.set(ordinal, changed);
    }
}
