/*
 * Keeps each logged message in one static list that tests search with has once they name this
 * class as the logger.
 */
package com.ixderio.plugmaker;

import com.ixderio.sdk.ILogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The logger that tests name with -Dcom.ixderio.sdk.logger: it keeps each message as "level:text".
 */
public class LogRecorder implements ILogger {

    /**
     * Static, so every instance's messages land in one list, guarded by locking on it.
     */
    static final List<String> MESSAGES = new ArrayList<String>();

    private int itsLevel;

    public void setLogLevel(int level) {
        itsLevel = level;
    }

    public boolean canLog(int level) {
        // Lower numbers pass: with level 3 set, levels 1 to 3 pass and 4 does not.
        return level <= itsLevel;
    }

    public void log(int level, String msg) {
        synchronized (MESSAGES) {
            MESSAGES.add(level + ":" + msg);
        }
    }

    static boolean has(int level, String text) {
        synchronized (MESSAGES) {
            for (String m : MESSAGES) {
                if (m.startsWith(level + ":") && m.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }
}
