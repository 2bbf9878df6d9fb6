/*
 * splitArguments and splitArgs hand the text to StringUtil.tokenize, which splits at unquoted
 * whitespace; toCommandLine goes the other way, quoting only arguments that would otherwise split
 * or vanish.
 */
package com.welneria.internal.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits and joins command lines. Whitespace separates arguments and double quotes group them.
 */
public final class CommandLineUtil {
    private CommandLineUtil() {
    }

    public static List<String> splitArguments(String commandLine) {
        List<String> arguments = new ArrayList<>();
        splitArgs(arguments, commandLine);
        return arguments;
    }

    /**
     * Appends to the caller's list, so tokens of several command lines can be gathered in one
     * list.
     */
    public static void splitArgs(List<String> arguments, String commandLine) {
        StringUtil.tokenize(arguments, commandLine);
    }

    /**
     * The arguments joined with spaces; arguments that are empty or contain whitespace or quotes
     * are quoted, with inner quotes escaped by a backslash.
     */
    public static String toCommandLine(String[] arguments) {
        StringBuilder b = new StringBuilder();
        for (String argument : arguments) {
            if (b.length() > 0) {
                b.append(' ');
            }
            // Example: {"a", "b c", ""} gives a "b c" ""; without quotes an empty argument would
            // leave no trace.
            if (argument.isEmpty() || argument.matches(".*[\\s\"].*")) {
                b.append('"').append(argument.replace("\"", "\\\"")).append('"');
            } else {
                b.append(argument);
            }
        }
        return b.toString();
    }
}
