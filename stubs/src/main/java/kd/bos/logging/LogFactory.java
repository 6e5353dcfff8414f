package kd.bos.logging;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
