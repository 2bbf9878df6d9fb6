/*
 * Matches a string containing wildcards against a plain string. By the code, the wildcards are
 * read from the first argument, text, while pattern is treated literally. A star matches any run
 * of characters, including none, by trying the rest recursively at each position. A question mark
 * matches exactly one character.
 */
package com.install4j.codesign;

public class Wildcard {
    public static boolean matches(String text, String pattern) {
        int t = 0;
        int p = 0;
        int patternLength = pattern.length();
        int textLength = text.length();
        // Walks the literal string; t advances in step with p for every non-star character of
        // text.
        for (p = 0; charAt(pattern, p, patternLength) != 0; p++) {
            switch (charAt(text, t, textLength)) {
                case '*':
                    // Consecutive stars act as one, and a star at the end matches everything that
                    // is left.
                    while (charAt(text, ++t, textLength) == '*') {
                    }
                    if (charAt(text, t, textLength) == 0)
                        return true;
                    // Tries the rest of text against each remaining suffix: for "a*c" against
                    // "abbc", "c" is tried with "bbc", then "bc", then "c", which matches.
                    while (charAt(pattern, p, patternLength) != 0) {
                        if (matches(text.substring(t), pattern.substring(p)))
                            return true;
                        p++;
                    }
                    return false;
                case '?':/* do nothing */
                    break;
                default:
                    if (charAt(pattern, p, patternLength) != charAt(text, t, textLength)) {
                        return false;
                    }
            }
            t++;
        }
        // Trailing stars can match nothing, so "ab*" matches "ab"; anything else left in text
        // means no match.
        while (charAt(text, t, textLength) == '*')
            t++;
        return charAt(text, t, textLength) == 0;
    }

    /**
     * Returns char 0 past the end, which the loops use as the terminator; a real NUL character in
     * either string therefore also ends the scan.
     */
    private static char charAt(String s, int i, int l) {
        if (i < l) {
            return s.charAt(i);
        } else {
            return 0;
        }
    }
}
