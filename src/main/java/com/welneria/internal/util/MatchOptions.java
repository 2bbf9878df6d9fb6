/*
 * An immutable value holding a match type, an exclude flag and a case flag; each with method
 * builds a new instance that differs in one field, so instances can be shared and are changed by
 * replacement. TextSearch turns the type into regex anchors and the case flag into pattern flags.
 */
package com.welneria.internal.util;

/**
 * How a text pattern is matched: the match type, whether matches are excluded, and case.
 * Instances are immutable; the with methods return changed copies.
 */
public class MatchOptions {
    public enum MatchType {
        /**
         * toString gives the spaced text, e.g. "starts with", rather than the constant name.
         */
        EQUALS("equals"), STARTS_WITH("starts with"), CONTAINS("contains"), ENDS_WITH("ends with");

        private final String verbose;

        MatchType(String verbose) {
            this.verbose = verbose;
        }

        @Override
        public String toString() {
            return verbose;
        }
    }

    private final MatchType matchType;
    private final boolean exclude;
    private final boolean caseSensitive;

    public MatchOptions() {
        this(MatchType.STARTS_WITH, false, true);
    }

    private MatchOptions(MatchType matchType, boolean exclude, boolean caseSensitive) {
        this.matchType = matchType;
        this.exclude = exclude;
        this.caseSensitive = caseSensitive;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public boolean isExclude() {
        return exclude;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * The receiver stays unchanged; callers must keep the returned object.
     */
    public MatchOptions withMatchType(MatchType matchType) {
        return new MatchOptions(matchType, exclude, caseSensitive);
    }

    public MatchOptions withExclude(boolean exclude) {
        return new MatchOptions(matchType, exclude, caseSensitive);
    }

    public MatchOptions withCaseSensitive(boolean caseSensitive) {
        return new MatchOptions(matchType, exclude, caseSensitive);
    }
}
