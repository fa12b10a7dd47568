package oracle.dbtools.util;

import java.util.logging.Level;

/**
 * Stand-in for the host's logger: hands on to java.util.logging.
 */
public final class Logger {
    private Logger() {
    }

    public static void severe(Class<?> source, String message, Throwable t) {
        java.util.logging.Logger.getLogger(source.getName()).log(Level.SEVERE, message, t);
    }

    public static void severe(Class<?> source, Throwable t) {
        severe(source, String.valueOf(t), t);
    }
}
