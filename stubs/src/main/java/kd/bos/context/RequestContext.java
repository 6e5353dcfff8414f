package kd.bos.context;

import kd.bos.stub.Host;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.parseLong(Host.get("user.id"));
    }

    public long getOrgId() {
        return Long.parseLong(Host.get("org.id"));
    }
}
