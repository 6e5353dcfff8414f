package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Stand-in internals: the host settings of stubs/src/main/resources/host.properties. */
public class Host {
    private static final Properties PROPS = new Properties();

    static {
        reset();
    }

    /** Reads host.properties again: settings changed by a script are dropped. */
    public static void reset() {
        PROPS.clear();
        try (InputStream in = Host.class.getResourceAsStream("/host.properties")) {
            PROPS.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String key) {
        return System.getProperty(key, PROPS.getProperty(key));
    }

    public static void set(String key, String value) {
        PROPS.setProperty(key, value);
    }
}
