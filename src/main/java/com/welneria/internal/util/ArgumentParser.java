/*
 * Tokenizes a command line into Argument values in a single pass over its characters.
 */
package com.welneria.internal.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a command line into arguments and remembers which of them were quoted.
 */
public final class ArgumentParser {
    private ArgumentParser() {
    }

    public static class Argument {
        private final String value;
        private final boolean quoted;

        Argument(String value, boolean quoted) {
            this.value = value;
            this.quoted = quoted;
        }

        public String getValue() {
            return value;
        }

        /**
         * True if any part of the argument was in double quotes.
         */
        public boolean isQuoted() {
            return quoted;
        }
    }

    /**
     * Whitespace outside double quotes separates arguments; the quotes are removed.
     */
    public static List<Argument> split(String commandLine) {
        List<Argument> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        // Records whether the current argument contained a quote, while inQuotes tracks whether
        // the scan is between quotes.
        boolean quoted = false;
        // A quote sets this too, so "" yields an empty argument, while runs of whitespace yield
        // none.
        boolean inArgument = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char c = commandLine.charAt(i);
            if (c == '"') {
                // A quote only toggles the state and cannot be escaped, so a"b c"d gives the
                // single argument ab cd.
                inQuotes = !inQuotes;
                quoted = true;
                inArgument = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (inArgument) {
                    arguments.add(new Argument(current.toString(), quoted));
                    current.setLength(0);
                    quoted = false;
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        // An unclosed quote runs to the end of the line, keeping everything after it, whitespace
        // included, in the last argument.
        if (inArgument) {
            arguments.add(new Argument(current.toString(), quoted));
        }
        return arguments;
    }
}
