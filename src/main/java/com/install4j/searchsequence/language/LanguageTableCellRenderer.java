/*
 * Draws a registry language as its styled name in a table cell, through a static routine that the
 * list renderer shares.
 */
package com.install4j.searchsequence.language;

import com.welneria.internal.gui.renderers.StyledTableCellRenderer;
import com.install4j.dsl.annotations.LanguageRegistry;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JTable;

public class LanguageTableCellRenderer extends StyledTableCellRenderer {
    /**
     * Only LanguageRegistry.Language values set text; any other value, including null, leaves the
     * label's text untouched.
     */
    public static void renderLabel(Object value, StyledLabel label) {
        if (value instanceof LanguageRegistry.Language) {
            LanguageRegistry.Language lang = (LanguageRegistry.Language) value;
            StyledLabelBuilder.setStyledText(label, lang.getStyledName());
        }
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object v, boolean selected, boolean hasFocus, int row, int col) {
        // Clears the style ranges before new styled text is set.
        clearStyleRanges();
        renderLabel(v, this);
    }
}
