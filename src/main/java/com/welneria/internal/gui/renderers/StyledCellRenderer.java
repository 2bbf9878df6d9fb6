/*
 * Builds each list cell's styled text in a fresh builder that renderItem fills and that is then
 * applied to this label.
 */
package com.welneria.internal.gui.renderers;

import com.welneria.internal.gui.list.StyledElementRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JList;

/**
 * List renderer whose subclasses add the styled text of each item to a builder.
 */
public abstract class StyledCellRenderer extends StyledElementRenderer {

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The superclass pass runs first; configure then applies the builder's text and styles to
        // this label.
        super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
        StyledLabelBuilder builder = new StyledLabelBuilder();
        renderItem(builder, list, value, index, isSelected, cellHasFocus);
        builder.configure(this);
    }

    protected abstract void renderItem(StyledLabelBuilder builder, JList list, Object item, int index, boolean isSelected, boolean cellHasFocus);
}
