/*
 * Builds the markup tags understood by Markup for the build output: fixed start tags for named
 * styles, start tags carrying a color, rgb or style argument, and end tags. Every end constant is
 * the same "</@>" string, which closes whichever style was opened last, so tags must be closed in
 * reverse order of opening.
 */
package com.welneria.internal.gui.terminal;

/**
 * The style tags of the build output view, written with the syntax of Markup.
 */
public class TerminalStyle {
    /**
     * One shared closing tag; which end constant a caller uses only affects readability.
     */
    private static final String END = "</@>";

    public static final String RESET = END;
    public static final String HIGHLIGHT_START = tag("highlight");
    public static final String MUTED_START = tag("muted");
    public static final String MUTED_END = END;
    public static final String UNDERLINE_START = tag("underline");
    public static final String UNDERLINE_END = END;
    public static final String BRIGHT_START = tag("bright");
    public static final String BRIGHT_END = END;
    public static final String FAINT_START = tag("faint");
    public static final String FAINT_END = END;
    public static final String ERROR_START = tag("error");
    public static final String ERROR_END = END;
    public static final String STRONG_START = tag("strong");
    public static final String STRONG_END = END;
    public static final String COLOR_END = END;
    public static final String STYLE_END = END;

    /**
     * The name must not contain '>', since Markup.TAG_PATTERN ends a tag at the first '>'.
     */
    private static String tag(String name) {
        return "<@" + name + ">";
    }

    public static String colorStart(String color) {
        // For example, colorStart("red") gives "<@color:red>".
        return tag("color:" + color);
    }

    public static String rgbStart(String rgb) {
        return tag("rgb:" + rgb);
    }

    public static String styleStart(String style) {
        // OutputTextPane turns text inside a "style:" tag into a link whose command is the
        // argument.
        return tag("style:" + style);
    }
}
