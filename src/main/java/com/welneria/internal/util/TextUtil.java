/*
 * Converts text for display: most methods forward to StringUtil, while convert and toPlainText
 * move between plain text and simple HTML, and getStackTrace renders a throwable as text.
 */
package com.welneria.internal.util;

import com.welneria.internal.text.HtmlUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text conversions for display and HTML summaries.
 */
public final class TextUtil {
    private TextUtil() {
    }

    public static String capitalize(String s) {
        return StringUtil.capitalize(s);
    }

    public static int countOccurrences(char c, String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            // Example: countOccurrences('.', "1.2.3") gives 2.
            if (text.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    public static String replace(String text, String search, String replacement) {
        return StringUtil.replace(text, search, replacement);
    }

    /**
     * HTML for a value in a summary table.
     */
    @NotNull
    public static String format(@Nullable String value) {
        return StringUtil.toDisplayText(value);
    }

    /**
     * Multi-line text as HTML: escaped, with line breaks kept.
     */
    public static String convert(String text) {
        // Escaping runs before <br> is inserted so the tags are not escaped; "\r\n" is folded
        // first so it gives one break.
        return HtmlUtil.escape(text).replace("\r\n", "\n").replace("\n", "<br>");
    }

    @NotNull
    public static String toDisplayString(@Nullable String value) {
        return StringUtil.toDisplayText(value);
    }

    /**
     * Drops HTML tags and decodes the basic entities, e.g. "<html><b>A &amp; B</b>" gives "A & B".
     */
    public static String toPlainText(String html) {
        // &amp; is decoded last so "&amp;lt;" becomes "&lt;" rather than "<".
        return html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes into the StringWriter, causes included.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
