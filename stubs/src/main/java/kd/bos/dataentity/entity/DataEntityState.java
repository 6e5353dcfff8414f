package kd.bos.dataentity.entity;

/** Stand-in for the platform's class of this name: the stand-in keeps no per-field change flags. */
public class DataEntityState {
    public void setBizChanged(int ordinal, boolean changed) {
    }
}
