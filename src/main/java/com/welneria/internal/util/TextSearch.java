/*
 * createMatchers builds reusable Matchers from a filter, and matches runs every one of them
 * against a text, so with split words all words must appear somewhere. The match type becomes
 * anchors and the case option becomes pattern flags.
 */
package com.welneria.internal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches texts against a search filter under match options.
 */
public final class TextSearch {
    private TextSearch() {
    }

    /**
     * One matcher for the filter, or one for each of its blank-separated words with splitWords. The
     * filter is a regular expression with regex, may hold * and ? with wildcards, and is literal
     * otherwise. The exclude option is not applied here.
     */
    public static Matcher[] createMatchers(String filter, MatchOptions options, boolean regex, boolean splitWords, boolean wildcards) {
        List<Matcher> matchers = new ArrayList<>();
        // A blank filter gives one empty part with or without splitting, which is skipped, so no
        // matchers result and matches returns false.
        for (String part : splitWords ? filter.trim().split("\\s+") : new String[] {filter}) {
            if (!part.isEmpty()) {
                String expression = regex ? part : wildcards ? toWildcardExpression(part) : Pattern.quote(part);
                expression = switch (options.getMatchType()) {
                    // The non-capturing group keeps alternation inside the anchors, e.g. the regex
                    // a|b under EQUALS becomes ^(?:a|b)$.
                    case EQUALS -> "^(?:" + expression + ")$";
                    case STARTS_WITH -> "^(?:" + expression + ")";
                    case ENDS_WITH -> "(?:" + expression + ")$";
                    case CONTAINS -> expression;
                };
                // UNICODE_CASE extends case folding beyond ASCII.
                int flags = options.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                matchers.add(Pattern.compile(expression, flags).matcher(""));
            }
        }
        return matchers.toArray(new Matcher[0]);
    }

    private static String toWildcardExpression(String text) {
        StringBuilder expression = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Every other character is quoted on its own, so e.g. "a.c*" matches a, a literal dot,
            // c, then anything.
            expression.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return expression.toString();
    }

    /**
     * Whether the text is found by every matcher; false for a null text or no matchers.
     */
    public static boolean matches(String text, Matcher[] matchers) {
        if (text == null || matchers.length == 0) {
            return false;
        }
        for (Matcher matcher : matchers) {
            // reset binds the matcher to the text; because matchers hold state, one array serves
            // one thread at a time.
            if (!matcher.reset(text).find()) {
                return false;
            }
        }
        return true;
    }
}
