package com.ixderio.sdk;

/**
 * The back end that every {@link Logger} writes through. A class named by the system property
 * com.ixderio.sdk.logger may implement it.
 */
public interface ILogger {

    /**
     * Sets the threshold that canLog compares each level against.
     */
    void setLogLevel(int level);

    /**
     * True when a message of the given level passes the current level.
     */
    boolean canLog(int level);

    void log(int level, String msg);
}
