package kd.bos.db.tx;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    /**
     * requiresNew and notSupported join any open transaction here.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
