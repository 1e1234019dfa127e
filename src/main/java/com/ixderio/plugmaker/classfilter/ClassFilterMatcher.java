/*
 * Decides whether a class is instrumented by asking each pattern in compile order and taking the
 * first non-null answer; a class that no pattern covers is instrumented.
 */
package com.ixderio.plugmaker.classfilter;

import com.ixderio.sdk.Log;

import java.util.Arrays;

/**
 * It indicates if a given class must be instrumented by the interceptors or not.
 */
public class ClassFilterMatcher implements Log {

    private final SimpleClassFilterMatcher[] itsMatchers;

    ClassFilterMatcher(SimpleClassFilterMatcher[] patterns) {
        itsMatchers = patterns;
    }

    public boolean mustInstrument(String className) {
        int count = itsMatchers.length;
        // With "-java.util.*" placed before "+java.util.concurrent.*", java.util.concurrent.Foo is
        // excluded, because the first pattern already answers.
        for (int i = 0; i < count; i++) {
            Boolean mustInstrument = itsMatchers[i].mustInstrument(className);
            if (mustInstrument != null) {
                if (DEBUG_MODE) {
                    DEBUG.log("Class Filtering: ", className, " will not be instrumented."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                return mustInstrument.booleanValue();
            }
        }
        return true;
    }

    public String toString() {
        return Arrays.asList(itsMatchers).toString();
    }
}
