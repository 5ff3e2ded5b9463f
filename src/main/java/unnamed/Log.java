/*
 * Static logging hub: each call picks a level (2 info, 3 warn, 4 error, 5 fatal), and dispatch
 * forwards it to every registered LogListener in order of registration, on the caller's thread.
 * Levels below minLevel are dropped; the default lets every level through and setFatalOnly keeps
 * only fatal.
 */
package unnamed;

import java.util.Vector;

public final class Log {
    private static final Vector listeners = new Vector(1, 1);
    /**
     * Integer.MIN_VALUE passes every level.
     */
    private static int minLevel = Integer.MIN_VALUE;

    private Log() {
    }

    public static void setFatalOnly() {
        minLevel = 5;
    }

    public static int getMinLevel() {
        return minLevel;
    }

    public static void addListener(LogListener listener) {
        listeners.addElement(listener);
    }

    public static void clearListeners() {
        int length = listeners.size();
        for (int i = 0; i < length; i++)
            listeners.elementAt(i);
        listeners.removeAllElements();
    }

    private static void dispatch(int level, String message,
        Throwable throwable) {
        // With no message, the throwable's message is used, or its class name when that is null or
        // empty; an IOException with no message logs as java.io.IOException.
        if (message == null && throwable != null) {
            if ((message = throwable.getMessage()) == null ||
                    message.length() == 0)
                message = throwable.getClass().getName();
        }
        if (level >= minLevel) {
            int length = listeners.size();
            for (int i = 0; i < length; i++)
                ((LogListener) listeners.elementAt(i)).log(level, message,
                        throwable);
        }
    }

    public static void info(String message) {
        dispatch(2, message, null);
    }
    
    public static void warn(String message) {
        dispatch(3, message, null);
    }

    public static void warn(String message, Throwable throwable) {
        dispatch(3, message, throwable);
    }

    public static void warn(Throwable throwable) {
        dispatch(3, null, throwable);
    }

    public static void error(String message) {
        dispatch(4, message, null);
    }

    public static void error(String message, Throwable throwable) {
        dispatch(4, message, throwable);
    }

    public static void error(Throwable throwable) {
        dispatch(4, null, throwable);
    }

    public static void fatal(Throwable throwable) {
        dispatch(5, null, throwable);
    }
}
