package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the platform's log factory: over java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            public void debug(String message) {
                logger.fine(message);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }
        };
    }
}
