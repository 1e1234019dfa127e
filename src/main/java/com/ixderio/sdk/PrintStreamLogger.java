/*
 * Writes each log line to one PrintStream behind a header built from the message level. In console
 * mode the header is a bracketed tag; otherwise it is an optional marker, a timestamp, a padded
 * level name and, if enabled, the current thread. create picks the stream and style from system
 * properties and falls back to System.err when a log file cannot be set up. The threshold is zero,
 * and so logs nothing, until setLogLevel is called.
 */
package com.ixderio.sdk;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

class PrintStreamLogger implements ILogger {

    /**
     * Indexed by level 1 to 5 (trace); index 0 is unused.
     */
    private static final String[] NAMES = { null, "   ERROR ", " WARNING ", "    INFO ", "   DEBUG ", "   TRACE " };

    /**
     * Indexed by level like NAMES; each NAMES entry is nine characters wide so messages line up
     * after the timestamp, while these console tags are not padded.
     */
    private static final String[] CONSOLE_NAMES = { null, "[ERROR] ", "[WARNING] ", "[INFO] ", "[DEBUG] ", "[TRACE] " };

    private final PrintStream itsPrintStream;

    private final boolean itMustOutputThread;

    private final boolean itNeedsIxderioPrefix;

    private final boolean itIsConsoleLogging;

    private int itsLogLevel;

    private PrintStreamLogger(PrintStream printStream, boolean isConsoleLogging, boolean needsIxderioPrefix) {
        itsPrintStream = printStream;

        boolean outputThread;
        try {
            outputThread = Boolean.getBoolean("com.ixderio.log.outputThread");
        } catch (Throwable t) {
            outputThread = false;
            t.printStackTrace();
        }
        itMustOutputThread = outputThread;

        itIsConsoleLogging = isConsoleLogging;
        itNeedsIxderioPrefix = needsIxderioPrefix;
    }

    public void setLogLevel(int level) {
        itsLogLevel = level;
    }

    /**
     * A threshold of 3 accepts levels 1 to 3 and rejects DEBUG (4); a threshold of 0 rejects
     * everything.
     */
    public boolean canLog(int level) {
        return level <= itsLogLevel;
    }

    public void log(int level, String msg) {
        itsPrintStream.println(prolog(level) + msg);
    }

    private String prolog(int level) {
        if (itIsConsoleLogging) {
            return CONSOLE_NAMES[level];
        }

        // In file or default output, "(ixderio) " appears only when writing to System.err,
        // followed by the timestamp, a label such as "    INFO ", and the thread when enabled.
        final StringBuffer prefix = new StringBuffer(128);
        synchronized (prefix) {
            if (itNeedsIxderioPrefix) {
                prefix.append("(ixderio) ");
            }

            prefix.append(now()).append(NAMES[level]);

            if (itMustOutputThread) {
                prefix.append(Thread.currentThread()).append(' ');
            }

            return prefix.toString();
        }
    }

    private static final SimpleDateFormat itsDateFormatter;

    static {
        SimpleDateFormat sdf;
        try {
            // If the time-zone pattern fails to construct or format, a format without the zone is
            // used instead.
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            // Check that the time zone pattern can be used; otherwise fall back to the plain format.
            sdf.format(new Date());
        } catch (Throwable t) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
        itsDateFormatter = sdf;
    }

    private static String now() {
        // SimpleDateFormat keeps mutable state and is not thread-safe, so each use of the shared
        // instance locks it.
        synchronized (itsDateFormatter) {
            return itsDateFormatter.format(new Date());
        }
    }

    static PrintStreamLogger create() {
        PrintStream err = System.err;

        try {
            // If the logging must go to the console as-is, return immediately.
            if (Boolean.getBoolean("com.ixderio.log.console")) {
                return new PrintStreamLogger(err, true, false);
            }
        } catch (Throwable ignore) {
        }

        // The default is to log to err.
        PrintStream out = err;
        // The marker stays on while output is System.err, including after a failed file setup, and
        // is turned off only once a log-file stream has been created.
        boolean needsIxderioPrefix = true;
        try {
            String filename = System.getProperty("com.ixderio.log.file");
            try {
                if (filename == null) {
                    err.println("Ixderio logging to System.err.");
                } else {
                    filename = filename.trim();
                    final File file;
                    // A value that is blank after trimming, such as "  ", writes to a new
                    // temporary file instead of a named one.
                    if (filename.length() == 0) {
                        file = File.createTempFile("ixderio-instrument", ".log.txt");
                        filename = file.toString();
                    } else {
                        file = new File(filename);
                    }
                    final File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        // Missing parent directories are created before the stream is opened.
                        parent.mkdirs();
                    }
                    out = RolloverOutputStream.createPrintStream(err, file);
                    needsIxderioPrefix = false;
                }
            } catch (final Throwable t) {
                synchronized (err) { // Make sure we print this on its own.
                    err.println("Ixderio unable to create the log file \"" + filename + "\". Defaulting to System.err.");
                    t.printStackTrace(err);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(err);
        }

        return new PrintStreamLogger(out, false, needsIxderioPrefix);
    }
}
