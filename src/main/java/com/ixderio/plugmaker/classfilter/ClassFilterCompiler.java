/*
 * Collects signed class-name patterns in the order they are parsed and turns them into a
 * ClassFilterMatcher where the first matching pattern decides, so parse order sets precedence.
 */
package com.ixderio.plugmaker.classfilter;

import com.ixderio.sdk.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Compiler for {@link ClassFilterMatcher}.
 */
public class ClassFilterCompiler implements Log {

    private final ArrayList/* <SimpleClassFilterMatcher> */itsPatterns = new ArrayList();

    public void parsePatterns(String patterns) {
        if (patterns == null) {
            return;
        }
        // Empty entries, such as the gap in "a,,b", produce no token, so they are neither parsed
        // nor warned about.
        StringTokenizer st = new StringTokenizer(patterns, ","); //$NON-NLS-1$
        while (st.hasMoreTokens()) {
            parsePattern(st.nextToken());
        }
    }

    public void parsePattern(String pattern) {
        if (pattern == null) {
            return;
        }
        SimpleClassFilterMatcher scfm = SimpleClassFilterMatcher.create(pattern);
        if (scfm == null) {
            // A pattern is rejected when it is shorter than two characters or does not start with
            // '+' or '-'; for example, "java.*" has no sign.
            WARNING.log("Class filter with invalid syntax ignored: ", pattern); //$NON-NLS-1$
            return;
        }
        itsPatterns.add(scfm);
    }

    public ClassFilterMatcher compile() {
        return new ClassFilterMatcher((SimpleClassFilterMatcher[]) itsPatterns.toArray(new SimpleClassFilterMatcher[itsPatterns.size()]));
    }
}
