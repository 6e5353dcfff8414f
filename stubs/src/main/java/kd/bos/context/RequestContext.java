package kd.bos.context;

import kd.bos.stub.Host;

/** Stand-in for the platform's request context: the user and org of host.properties. */
public class RequestContext {
    /**
     * One instance serves every thread and call, unlike the platform's per-thread request context.
     */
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

    public String getUserId() {
        return Host.get("user.id");
    }

    public String getUserName() {
        return Host.get("user.name");
    }

    public long getOrgId() {
        return Long.parseLong(Host.get("org.id"));
    }
}
