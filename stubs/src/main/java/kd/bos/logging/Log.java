package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the platform's log: written from the project's calls only, over java.util.logging. */
public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(Throwable e) {
        logger.log(Level.WARNING, String.valueOf(e), e);
    }

    public void warn(String message, Throwable e) {
        logger.log(Level.WARNING, message, e);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }
}
