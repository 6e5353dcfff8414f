package kd.bos.context;

import kd.bos.stub.Host;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    /** The signed-in user of host.properties. */
    public long getCurrUserId() {
        return Long.parseLong(Host.get("user.id"));
    }
}
