package com.ixderio.plugmaker.classfilter;

public class SimpleClassFilterMatcher {

    private final SimplePatternMatcher itsMatcher;

    private final boolean itMustInstrument;

    private SimpleClassFilterMatcher(String pattern, boolean mustInstrument) {
        itsMatcher = new SimplePatternMatcher(pattern);
        itMustInstrument = mustInstrument;
    }

    /**
     * Returns null for input shorter than two characters or with no leading '+' or '-', so the
     * sign is always followed by at least one pattern character.
     */
    static SimpleClassFilterMatcher create(String pattern) {
        if (pattern.length() < 2) {
            return null;
        }
        boolean mustInstrument;
        switch (pattern.charAt(0)) {
        case '+':
            mustInstrument = true;
            break;
        case '-':
            mustInstrument = false;
            break;
        default:
            return null;
        }
        // The sign is stripped; the rest is matched as a '*' wildcard pattern.
        return new SimpleClassFilterMatcher(pattern.substring(1), mustInstrument);
    }

    /**
     * @return <code>null</code> indicates this filter has no opinion on this class. Otherwise:
     * <ul>
     * <li><code>Boolean.TRUE</code> indicates the matching class should be instrumented (+), <code>Boolean.FALSE</code> indicates the
     * matching class should not be instrumented (-).</li>
     * </ul>
     */
    public Boolean mustInstrument(String className) {
        // Null means no opinion, which lets the next filter in the list decide.
        Boolean result = null;
        if (itsMatcher.matches(className)) {
            result = itMustInstrument ? Boolean.TRUE : Boolean.FALSE;
        }
        return result;
    }

    public String toString() {
        char sign = itMustInstrument ? '+' : '-';
        // Rebuilds the text with its sign, for example "-java.lang.*".
        return new StringBuffer().append(sign).append(itsMatcher.getOriginalPattern()).toString();
    }
}
