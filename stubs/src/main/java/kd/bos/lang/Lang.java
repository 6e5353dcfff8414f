package kd.bos.lang;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
