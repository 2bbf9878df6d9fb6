/*
 * Static helpers that build HTML text and escape plain strings before they go into markup.
 */
package com.welneria.internal.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.PrintWriter;

/**
 * HTML escaping and small HTML fragments.
 */
public final class HtmlUtil {
    private HtmlUtil() {
    }

    /**
     * Escapes &amp;, &lt;, &gt; and &quot;; null gives an empty string.
     */
    @NotNull
    public static String escape(@Nullable String text) {
        if (text == null) {
            return "";
        }
        // Sized for text that needs no escaping; each escaped character makes the result longer.
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; apostrophes pass
            // unchanged, which is enough inside double-quoted attributes.
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    @NotNull
    public static String escapeHtml(@Nullable String text) {
        // Gives the same result as escape.
        return escape(text);
    }

    /**
     * An unordered list with one item per argument; the items are HTML already.
     */
    public static String createList(String... items) {
        // Items are inserted without escaping; no items gives "<ul></ul>".
        StringBuilder b = new StringBuilder("<ul>");
        for (String item : items) {
            b.append("<li>").append(item).append("</li>");
        }
        return b.append("</ul>").toString();
    }

    public static void writeImage(PrintWriter writer, String url, int width, int height, boolean border) {
        // The url is escaped for its double-quoted attribute, and the border flag becomes 1 or 0;
        // for example 16, 16 and true write width="16" height="16" border="1".
        writer.print("<img src=\"" + escape(url) + "\" width=\"" + width + "\" height=\"" + height + "\" border=\"" + (border ? 1 : 0) + "\">");
    }
}
