package kd.bos.lang;

import kd.bos.stub.Host;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Lang {
    private final String tag;

    private Lang(String tag) {
        this.tag = tag;
    }

    /** The signed-in user's language, from host.properties (zh-CN when not set). */
    public static Lang get() {
        String tag = Host.get("lang");
        return new Lang(tag == null ? "zh-CN" : tag);
    }

    public String getLangTag() {
        return tag;
    }
}
