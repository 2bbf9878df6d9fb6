/*
 * Holds the tag pattern; the class cannot be instantiated.
 */
package com.welneria.internal.gui.text;

import java.util.regex.Pattern;

/**
 * Inline style tags in message text: "<@name>" opens a style, "</@>" closes the innermost one. The
 * build output view renders them, plain text output removes them with TAG_PATTERN.
 */
public class Markup {
    public static final Pattern TAG_PATTERN = Pattern.compile("<@[^>]*>|</@>");

    private Markup() {
    }
}
