package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
