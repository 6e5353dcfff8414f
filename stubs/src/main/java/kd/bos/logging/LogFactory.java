package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the platform's log factory, over java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }
        };
    }
}
