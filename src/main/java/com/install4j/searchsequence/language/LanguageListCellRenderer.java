/*
 * Renders each list item by clearing old style ranges, then reusing the table renderer's shared
 * label routine, so both views show languages alike.
 */
package com.install4j.searchsequence.language;

import com.welneria.internal.gui.list.StyledElementRenderer;

import javax.swing.JList;

public class LanguageListCellRenderer extends StyledElementRenderer {
    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        clearStyleRanges();
        LanguageTableCellRenderer.renderLabel(value, this);
    }
}
