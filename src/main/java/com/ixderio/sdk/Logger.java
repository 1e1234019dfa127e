/*
 * Formats log messages and passes them, tagged with a numeric level, to one process-wide back end
 * that is chosen and configured when the class initializes. Each instance carries a fixed level. A
 * log call first asks the back end whether that level is enabled, then concatenates its arguments
 * into one string, expanding any Throwable to a stack trace on a new line. The threshold comes
 * from system properties at start-up, and setLogLevel can change it later for every instance at
 * once.
 */
package com.ixderio.sdk;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

    /**
     * Smaller numbers are more severe, and a message is written when its level is at or below the
     * threshold; "info" (3) lets ERROR, WARNING and INFO through but drops DEBUG.
     */
    static final int ERROR = 1;
    static final int WARNING = 2;
    static final int INFO = 3;
    static final int DEBUG = 4;
    private static final int itsDefaultLogLevel;
    private static final ILogger itsLogger;
    static {
        // The default is WARNING; the debug flag forces DEBUG and takes priority over the explicit
        // level property.
        int defaultLogLevel = WARNING;
        try {
            if (Boolean.getBoolean("com.ixderio.lg.interceptor.debug")) {
                defaultLogLevel = DEBUG;
            } else {
                String level = System.getProperty("com.ixderio.sdk.logLevel");
                if (level != null) {
                    defaultLogLevel = parseLogLevel(level);
                }
            }
        } catch (Throwable t) {
            // A failure while reading the properties, such as a SecurityException, is printed and
            // leaves WARNING in place.
            t.printStackTrace();
        }
        itsDefaultLogLevel = defaultLogLevel;

        // Create and initialize the logger.
        ILogger logger = createLogger();
        // The back end gets the computed threshold before any instance can log through it.
        logger.setLogLevel(itsDefaultLogLevel);
        itsLogger = logger;
    }

    /**
     * Renders the throwable's full stack trace, as printStackTrace would print it, into a string.
     */
    public static String format(Throwable t) {
        StringWriter writer = new StringWriter();
        synchronized (writer) {
            PrintWriter out = new PrintWriter(writer);
            synchronized (out) {
                t.printStackTrace(out);
                out.flush();
            }
            return writer.toString();
        }
    }

    /**
     * Parses a level name, applies it to the shared back end and returns the numeric value; null
     * restores the start-up default, and an unknown name falls back to ERROR.
     */
    public static int setLogLevel(String logLevel) {
        int level = parseLogLevel(logLevel);
        itsLogger.setLogLevel(level);
        return level;
    }

    /**
     * "none" maps to 0, which no logger level reaches, and "trace" maps to 5, one above DEBUG, so
     * every level passes. Names are case-sensitive: "INFO" is not recognised, so it prints a stack
     * trace and becomes ERROR.
     */
    private static int parseLogLevel(String logLevel) {
        int level;
        if (logLevel == null) {
            // This branch is not reached during static initialisation, because that caller passes
            // only a non-null value.
            level = itsDefaultLogLevel;
        } else if ("none".equals(logLevel)) {
            level = 0;
        } else if ("trace".equals(logLevel)) {
            level = DEBUG + 1;
        } else if ("debug".equals(logLevel)) {
            level = DEBUG;
        } else if ("info".equals(logLevel)) {
            level = INFO;
        } else if ("warning".equals(logLevel)) {
            level = WARNING;
        } else if ("error".equals(logLevel)) {
            level = ERROR;
        } else {
            new Throwable("Invalid log level \"" + logLevel + "\". Defaulting to \"error\".").printStackTrace();
            level = ERROR;
        }
        return level;
    }

    /**
     * Encapsulates the test if we can log, in order for this call not to split the stack.
     */
    public boolean canLog() {
        // The level test is delegated to the shared back end, which holds the threshold set in the
        // static block and by setLogLevel.
        return itsLogger.canLog(itsLevel);
    }

    public void log(Throwable t) {
        // Returning before any formatting means a disabled call builds no strings or stack traces.
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            sb.append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    /**
     * Arguments are appended in order with no separator, so callers supply their own spaces and
     * punctuation; a null argument appears as "null".
     */
    public void log(Object m1) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    /**
     * The stack trace follows the message on its own line; the output is the same as passing the
     * throwable as a plain Object argument, because append expands it the same way.
     */
    public void log(Object m1, Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    /**
     * The remaining overloads repeat this pattern for up to nine message parts, each with a
     * variant that takes a trailing Throwable; no varargs array is created for these calls.
     */
    public void log(Object m1, Object m2, Object m3) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Object m6) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            append(sb, m6);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            append(sb, m6);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            append(sb, m6);
            append(sb, m7);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7, Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            append(sb, m6);
            append(sb, m7);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7, Object m8) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            append(sb, m6);
            append(sb, m7);
            append(sb, m8);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7, Object m8, Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            append(sb, m6);
            append(sb, m7);
            append(sb, m8);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7, Object m8, Object m9) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            append(sb, m6);
            append(sb, m7);
            append(sb, m8);
            append(sb, m9);
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    /**
     * Nine message parts plus a throwable is the widest form; ten or more parts fit no overload.
     */
    public void log(Object m1, Object m2, Object m3, Object m4, Object m5, Object m6, Object m7, Object m8, Object m9,
        Throwable t) {
        if (!canLog()) {
            return;
        }
        final StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            append(sb, m1);
            append(sb, m2);
            append(sb, m3);
            append(sb, m4);
            append(sb, m5);
            append(sb, m6);
            append(sb, m7);
            append(sb, m8);
            append(sb, m9);
            sb.append('\n').append(format(t));
            itsLogger.log(itsLevel, sb.toString());
        }
    }

    /**
     * Fixed per instance; the ERROR, WARNING, INFO and DEBUG constants in Log each hold one of
     * these values.
     */
    private final int itsLevel;

    /**
     * The constructor is package-private, so instances are created only inside this package, as
     * the constants in Log are.
     */
    Logger(int level) {
        itsLevel = level;
    }

    private void append(StringBuffer sb, Object obj) {
        // A Throwable passed among the message parts is expanded to a stack trace on a new line
        // instead of its toString form.
        if (obj instanceof Throwable) {
            sb.append('\n');
            sb.append(format((Throwable) obj));
        } else {
            sb.append(obj);
        }
    }

    private static ILogger createLogger() {
        try {
            // The back end is chosen in this order: a fixed class if it is on the classpath, then
            // a class named by the logger system property, then a PrintStreamLogger. Each
            // reflective candidate needs an accessible no-argument constructor.
            return (ILogger) Class.forName("com.ixderio.eventlog.InterceptorSdkLogger").newInstance();
        } catch (ClassNotFoundException e) {
            // Not on the classpath; fall back to the other loggers.
        } catch (Throwable t) {
            // Any other failure while loading or creating the first choice is printed, and
            // selection moves on to the next candidate.
            t.printStackTrace();
        }
        try {
            String className = System.getProperty("com.ixderio.sdk.logger");
            if (className != null) {
                return (ILogger) Class.forName(className).newInstance();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // This fallback is also reached when the property's class fails to load, cannot be created
        // or is not an ILogger, since the cast failure is caught.
        return PrintStreamLogger.create();
    }

    public static class Force extends Logger {

        Force(int level) {
            super(level);
        }

        /**
         * Overrides the level test, so a Force logger writes even at threshold 0 ("none"); its
         * level is still passed to the back end with the message.
         */
        public boolean canLog() {
            return true;
        }
    }
}
