package com.welneria.internal.gui;

import com.jidesoft.swing.StyledLabelBuilder;

/**
 * Helpers for the styled text of StyledLabels.
 */
public class StyledLabelUtil {
    /**
     * Escapes the characters that the styled text syntax uses, so that the text shows as it is.
     */
    public static String escape(String text) {
        return StyledLabelBuilder.parseToVoidStyledTextConfusion(text);
    }
}
