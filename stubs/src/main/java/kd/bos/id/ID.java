package kd.bos.id;

import kd.bos.stub.Store;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ID {
    /**
     * Both methods take their ids from Store.get().newId() in this stub rather than from the
     * platform's id generator.
     */
    public static String genStringId() {
        return String.valueOf(Store.get().newId());
    }

    public static long genLongId() {
        return Store.get().newId();
    }
}
