package kd.bos.logging;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface Log {
    void info(String message);

    void warn(String message);

    void debug(String message);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    void warn(String message, Throwable t);
}
