package com.welneria.internal.gui;

/**
 * Helpers for the styled text of StyledLabels.
 */
public class StyledLabelUtil {
    /**
     * Escapes the characters that the styled text syntax uses, so that the text shows as it is.
     */
    public static String escape(String text) {
        // the builder's own escape leaves ':' and '}' as they are, which end a styled range
        return text.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace(":", "\\:");
    }
}
