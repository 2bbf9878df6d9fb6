/*
 * Holds case, join and literal replace helpers plus two scanners for "${name}" references and a
 * whitespace tokenizer. replaceVariable and transformOutsideVariables share one scan: find "${",
 * then the first "}" after it, handle the text before it, then go on after the "}".
 * CommandLineUtil splits command lines through tokenize.
 */
package com.welneria.internal.util;

import com.welneria.internal.text.HtmlUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * String helpers, including the "${name}" variable syntax.
 */
public final class StringUtil {
    private static final String VARIABLE_START = "${";
    private static final String VARIABLE_END = "}";

    private StringUtil() {
    }

    /**
     * Supplies the value for one "${name}" reference, or null to keep the reference as written.
     */
    @FunctionalInterface
    public interface VariableReplacer {
        @Nullable
        String getValue(String name, @Nullable String defaultValue, @Nullable String context);
    }

    public static String capitalize(String s) {
        // The empty check keeps charAt(0) from throwing on an empty string.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String decapitalize(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Items become text through StringBuilder.append, so a null item appears as "null".
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder b = new StringBuilder();
        for (Object item : items) {
            if (b.length() > 0) {
                b.append(separator);
            }
            b.append(item);
        }
        return b.toString();
    }

    /**
     * Replaces all literal occurrences; unlike String.replaceAll, nothing is a regular expression.
     */
    public static String replace(String text, String search, String replacement) {
        return text.replace(search, replacement);
    }

    /**
     * Replaces every "${name}" reference with the replacer's value. References the replacer
     * returns null for, and an unclosed "${", stay as written.
     */
    public static String replaceVariable(String text, VariableReplacer replacer) {
        StringBuilder b = new StringBuilder();
        int pos = 0;
        while (true) {
            int start = text.indexOf(VARIABLE_START, pos);
            // The "}" search starts after "${", so "${}" yields an empty name and "${a${b}}" the
            // name "a${b".
            int end = start < 0 ? -1 : text.indexOf(VARIABLE_END, start + VARIABLE_START.length());
            // With no "${", or no "}" after it, the rest is copied as it is.
            if (end < 0) {
                b.append(text, pos, text.length());
                return b.toString();
            }
            b.append(text, pos, start);
            // The replacer always gets a null default and a null context here.
            String value = replacer.getValue(text.substring(start + VARIABLE_START.length(), end), null, null);
            // Example: "a${x}b" with x mapped to "1": "a" is copied, "1" appended, pos moves past
            // the "}" and "b" is copied, giving "a1b".
            b.append(value != null ? value : text.substring(start, end + 1));
            // Replaced values are not scanned again, since scanning continues in the original
            // text.
            pos = end + 1;
        }
    }

    /**
     * Applies the transformation to the text between "${...}" references; the references are kept.
     */
    public static String transformOutsideVariables(String text, UnaryOperator<String> transformation) {
        StringBuilder b = new StringBuilder();
        int pos = 0;
        while (true) {
            int start = text.indexOf(VARIABLE_START, pos);
            int end = start < 0 ? -1 : text.indexOf(VARIABLE_END, start + VARIABLE_START.length());
            if (end < 0) {
                // The transformation also runs on empty segments, such as the one before a leading
                // reference.
                b.append(transformation.apply(text.substring(pos)));
                return b.toString();
            }
            // Example: "a ${x} b" with toUpperCase gives "A ${x} B".
            b.append(transformation.apply(text.substring(pos, start)));
            b.append(text, start, end + 1);
            pos = end + 1;
        }
    }

    /**
     * Splits a command line at whitespace into the list; double quotes group words and are removed.
     */
    public static void tokenize(List<String> tokens, String text) {
        // Quotes toggle a state rather than nest, and a quote marks a token as started, so ""
        // yields an empty token.
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean inToken = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                // Example: ab"c d"e gives the single token abc de; an unclosed quote keeps the
                // rest of the text, spaces included, in one token.
                inQuotes = !inQuotes;
                inToken = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                // Runs of whitespace outside quotes add no empty tokens.
                if (inToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(current.toString());
        }
    }

    /**
     * HTML text for a summary value; an empty value is shown as "(none)".
     */
    @NotNull
    public static String toDisplayText(@Nullable String value) {
        // Blank values count as empty too; all other values are escaped before they go into HTML.
        return value == null || value.trim().isEmpty() ? "(none)" : HtmlUtil.escape(value);
    }
}
