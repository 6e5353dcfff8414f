package kd.bos.dataentity.entity;

import java.util.BitSet;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DataEntityState {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
