package kd.bos.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Stand-in for the platform's request context: the signed-in user and org of host.properties. */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final Properties host = new Properties();

    private RequestContext() {
        try (InputStream in = RequestContext.class.getResourceAsStream("/host.properties")) {
            host.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(host.getProperty("user.id"));
    }

    public long getOrgId() {
        return Long.parseLong(host.getProperty("org.id"));
    }
}
