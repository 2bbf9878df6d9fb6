/*
 * Escapes text for XML and renders booleans as plist elements.
 */
package com.install4j.runtime.installer.platform.macos;

/**
 * The property list helper of the installer runtime, which the compiler uses to write Info.plist
 * files.
 */
public class PlistHelper {

    /**
     * Escapes the characters that XML text and attribute values cannot hold literally.
     */
    public static String quoteCharacters(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        // Works on UTF-16 chars, so surrogate pairs pass through unchanged because neither half is
        // escaped. Example: "a<b & c" gives "a&lt;b &amp; c".
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> builder.append("&amp;");
                case '<' -> builder.append("&lt;");
                case '>' -> builder.append("&gt;");
                case '"' -> builder.append("&quot;");
                case '\'' -> builder.append("&apos;");
                default -> builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String getBooleanValue(boolean value) {
        // Plist booleans are empty elements, not text values.
        return value ? "<true/>" : "<false/>";
    }
}
