package kd.bos.context;

import kd.bos.stub.Host;

/** Stand-in for the platform's request context: the signed-in user and org of host.properties. */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getOrgId() {
        return Long.parseLong(Host.get("org.id"));
    }

    public long getCurrUserId() {
        return Long.parseLong(Host.get("user.id"));
    }
}
