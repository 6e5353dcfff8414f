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
}
