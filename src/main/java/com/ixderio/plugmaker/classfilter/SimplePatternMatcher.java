/*
 * Matches strings against patterns in which '*' stands for any run of characters. The pattern is
 * split at its asterisks once, in the constructor; matching then checks the anchored ends and
 * looks for each piece in order. Empty pieces are never produced, so consecutive asterisks act
 * like one.
 */
package com.ixderio.plugmaker.classfilter;

import java.util.StringTokenizer;

/**
 * Determines whether strings match a simple pattern where '*' stands for any sequence of characters.
 */
public final class SimplePatternMatcher {

    private final String itsOriginalPattern;

    private final String[] itsPatternBreakup;

    private final boolean itsStartsWithAsterisk;

    private final boolean itsEndsWithAsterisk;

    public SimplePatternMatcher(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("'pattern' cannot be null."); //$NON-NLS-1$
        }
        itsOriginalPattern = pattern;

        // The '*' is used as delimiter.
        StringTokenizer st = new StringTokenizer(pattern, "*"); //$NON-NLS-1$
        String[] patternBreakup = new String[st.countTokens()];
        int size = patternBreakup.length;
        for (int i = 0; i < size; i++) {
            patternBreakup[i] = st.nextToken();
        }
        itsPatternBreakup = patternBreakup;

        itsStartsWithAsterisk = pattern.startsWith("*"); //$NON-NLS-1$
        itsEndsWithAsterisk = pattern.endsWith("*"); //$NON-NLS-1$
    }

    public boolean isStartsWithAsterisk() {
        return itsStartsWithAsterisk;
    }

    public boolean isEndsWithAsterisk() {
        return itsEndsWithAsterisk;
    }

    public String getOriginalPattern() {
        return itsOriginalPattern;
    }

    public String[] getPatternBreakup() {
        return itsPatternBreakup;
    }

    public boolean matches(String s) {
        if (s == null) {
            throw new IllegalArgumentException("'str' cannot be null."); //$NON-NLS-1$
        }

        String[] patternBreakup = itsPatternBreakup;
        // A pattern with no pieces, such as "*" or "**", accepts every string.
        if (patternBreakup.length == 0) {
            return true;
        }

        String firstPattern = patternBreakup[0];
        if (patternBreakup.length == 1 && !itsStartsWithAsterisk && !itsEndsWithAsterisk) {
            // No wildcards.
            return firstPattern.equals(s);
        }

        // Determine if it starts with something.
        if (!itsStartsWithAsterisk) {
            // The first and last pieces are anchored only when the pattern has no asterisk on that
            // side.
            if (!s.startsWith(firstPattern)) {
                return false;
            }
        }

        // Determine if it ends with something.
        String lastPattern = patternBreakup[patternBreakup.length - 1];
        if (!itsEndsWithAsterisk) {
            if (!s.endsWith(lastPattern)) {
                return false;
            }
        }

        // Determine if the pattern appears in the string, and in the correct order.
        int index = 0;
        // This scan also stops the anchored prefix and suffix from overlapping: "ab*b" against
        // "ab" passes both end checks but fails here, because "b" is not found after index 2. For
        // "a*b*c" against "axbyc", the pieces are found at 0, 2 and 4.
        for (String signature : patternBreakup) {
            int nextIndex = s.indexOf(signature, index);
            if (nextIndex < 0) {
                return false;
            }
            index = nextIndex + signature.length();
        }
        return true;
    }
}
