/*
 * Builds an enumeration phrase from a list of words and a chosen conjunction.
 */
package com.welneria.internal.text;

import java.util.List;

/**
 * Joins words into an enumeration for running text.
 */
public class TextJoiner {

    public enum Conjunction {
        AND("and"),
        OR("or");

        private final String word;

        Conjunction(String word) {
            this.word = word;
        }
    }

    /**
     * For example "a, b or c"; a single word is returned as it is.
     */
    public static String join(List<String> words, Conjunction conjunction) {
        if (words.size() < 2) {
            // An empty list gives an empty string, and a single word gives that word.
            return String.join("", words);
        }
        // No comma goes before the conjunction: three words give "a, b or c", and two words give
        // "a and b".
        return String.join(", ", words.subList(0, words.size() - 1)) + " " + conjunction.word + " " + words.getLast();
    }
}
