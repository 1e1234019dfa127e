/*
 * Shared per-level loggers and flags that implementing classes use unqualified; FORCE_DEBUG writes
 * at debug level regardless of the threshold.
 */
package com.ixderio.sdk;

public interface Log {

    Logger ERROR = new Logger(Logger.ERROR);

    Logger WARNING = new Logger(Logger.WARNING);

    Logger INFO = new Logger(Logger.INFO);

    Logger DEBUG = new Logger(Logger.DEBUG);

    Logger FORCE_DEBUG = new Logger.Force(Logger.DEBUG);

    String NEW_LINE = System.getProperty("line.separator", "\n");

    boolean DEBUG_MODE = Boolean.getBoolean("com.ixderio.lg.interceptor.debug");
}
