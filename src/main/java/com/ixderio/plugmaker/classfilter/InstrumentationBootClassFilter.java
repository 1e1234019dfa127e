/*
 * Builds the boot-classpath class filter from three system properties, either as a legacy
 * exclusion list or as user patterns placed around a fixed set of defaults. The legacy property is
 * used only when neither of the other two is set; otherwise a warning is logged and it is ignored.
 */
package com.ixderio.plugmaker.classfilter;

import com.ixderio.sdk.Log;

import java.util.StringTokenizer;

public class InstrumentationBootClassFilter implements Log {

    private static final String LEGACY_FILTER = "com.ixderio.plugmaker.bootClasspathFilterOut"; //$NON-NLS-1$

    private static final String PREPEND_FILTER = "com.ixderio.plugmaker.prependBootClasspathFilter"; //$NON-NLS-1$

    private static final String APPEND_FILTER = "com.ixderio.plugmaker.appendBootClasspathFilter"; //$NON-NLS-1$

    public static ClassFilterMatcher create() {
        return create(System.getProperty(LEGACY_FILTER), System.getProperty(PREPEND_FILTER), System.getProperty(APPEND_FILTER));
    }

    public static ClassFilterMatcher create(String legacyFilter, String prepend, String append) {
        return computeBootClasspathFilters(legacyFilter, prepend, append);
    }

    private static ClassFilterMatcher computeBootClasspathFilters(String legacyClasspathFilter, String prependClasspathFilters,
        String appendClasspathFilters) {
        // When both newer properties are absent, a legacy value, if present, fully replaces the
        // defaults.
        if (prependClasspathFilters == null && appendClasspathFilters == null) {
            if (legacyClasspathFilter != null) {
                ClassFilterCompiler filterCompiler = new ClassFilterCompiler();
                if (legacyClasspathFilter.length() == 0) {
                    // An empty legacy value instruments everything, while "*" instruments nothing.
                    filterCompiler.parsePattern("+*"); //$NON-NLS-1$
                } else if ("*".equals(legacyClasspathFilter)) { //$NON-NLS-1$
                    filterCompiler.parsePattern("-*"); //$NON-NLS-1$
                } else {
                    StringTokenizer st = new StringTokenizer(legacyClasspathFilter, ",");
                    while (st.hasMoreTokens()) {
                        String pattern = st.nextToken();
                        // Each entry becomes an exclusion prefix: "java/io" turns into
                        // "-java.io*", which also matches names such as "java.iox.A" because no
                        // dot is added.
                        pattern = pattern.replace('/', '.');
                        pattern = '-' + pattern;
                        pattern += '*';
                        filterCompiler.parsePattern(pattern);
                    }
                }
                return filterCompiler.compile();
            }
        } else if (legacyClasspathFilter != null) {
            WARNING.log("You cannot specify the system property \"", LEGACY_FILTER, "\" with \"", PREPEND_FILTER, "\" or \"", APPEND_FILTER,
                "\". It is ignored.");
        }
        // Prepended patterns come first and so override the defaults, while appended ones decide
        // only the classes that no default covers.
        ClassFilterCompiler filterCompiler = new ClassFilterCompiler();
        filterCompiler.parsePatterns(prependClasspathFilters);
        // The concurrency include sits before "-java.util.*", so java.util.concurrent classes stay
        // instrumented.
        filterCompiler.parsePatterns("-java.lang.*,+java.util.concurrent.*,-java.util.*,-java.text.*,-java.security.*,-sun.nio.*"); //$NON-NLS-1$
        filterCompiler.parsePatterns(appendClasspathFilters);
        return filterCompiler.compile();
    }
}
