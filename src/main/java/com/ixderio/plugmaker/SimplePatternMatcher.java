/*
 * Matches strings against a pattern in which '*' stands for any run of characters. The constructor
 * splits the pattern at asterisks and records whether it starts or ends with one. matches checks
 * the anchored first and last fragments, then finds every fragment in order from left to right.
 */
package com.ixderio.plugmaker;

import java.util.StringTokenizer;

public class SimplePatternMatcher
{
    public SimplePatternMatcher(String pattern)
    {
        if (pattern == null) {
            throw new IllegalArgumentException("'pattern' cannot be null.");
        }
        
        itsOriginalPattern = pattern;
        // StringTokenizer drops empty tokens, so "a**b" gives ["a", "b"], and a pattern made only
        // of asterisks gives no fragments.
        StringTokenizer tke = new StringTokenizer(pattern, "*");
        String[] fragments = new String[tke.countTokens()];
        for (int i = 0, t = fragments.length; i < t; i++) fragments[i] = tke.nextToken();
        itsPatternBreakup = fragments;
        
        itsStartsWithAsterisk = pattern.startsWith("*");
        itsEndsWithAsterisk = pattern.endsWith("*");
    }
    
    public boolean isStartsWithAsterisk()
    {
        return itsStartsWithAsterisk;
    }
    
    public boolean isEndsWithAsterisk()
    {
        return itsEndsWithAsterisk;
    }
    
    public String getOriginalPattern()
    {
        return itsOriginalPattern;
    }
    
    public String[] getPatternBreakup()
    {
        return itsPatternBreakup;
    }
    
    public boolean matches(String str)
    {
        if (str == null) {
            throw new IllegalArgumentException("'str' cannot be null.");
        }
        
        String[] fragments = itsPatternBreakup;
        // With no fragments every string matches.
        if (fragments.length == 0) {
            return true;
        }
        
        String fragment = fragments[0];
        // A pattern with no asterisk at all must equal the string exactly.
        if (fragments.length == 1 && !itsStartsWithAsterisk && !itsEndsWithAsterisk) {
            return fragment.equals(str);
        }
        
        if (!itsStartsWithAsterisk) {
            if (!str.startsWith(fragment)) {
                return false;
            }
        }
        
        String lastFragment = fragments[fragments.length - 1];
        if (!itsEndsWithAsterisk) {
            if (!str.endsWith(lastFragment)) {
                return false;
            }
        }
            
        // Each fragment is searched after the end of the previous match. For example, "com.*.Foo*"
        // gives ["com.", ".Foo"]. Against "com.x.FooBar", "com." is found at 0 and the offset
        // becomes 4. ".Foo" is then found at 5, so the match succeeds.
        int offset = 0;
        int t = fragments.length;
        for (int i = 0; i < t; i++) {
            fragment = fragments[i];
            int idx = str.indexOf(fragment, offset);
            if (idx < 0) {
                return false;
            }
            offset = idx + fragment.length();
        }
        
        return true;
    }
    
    
    
    private final String itsOriginalPattern;
    private final String[] itsPatternBreakup;
    private final boolean itsStartsWithAsterisk;
    private final boolean itsEndsWithAsterisk;
}
