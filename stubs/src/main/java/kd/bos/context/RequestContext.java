package kd.bos.context;

import kd.bos.stub.Host;

/** Stand-in for the platform's request context: the signed-in user and org of host.properties. */
public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public static RequestContext getOrCreate() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Long.parseLong(Host.get("user.id"));
    }

    public long getOrgId() {
        return Long.parseLong(Host.get("org.id"));
    }
}
