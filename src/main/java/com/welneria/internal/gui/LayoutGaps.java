/*
 * Returns pixel sizes for layout constraints, scaled through Utils.scale, except the check box
 * indent, which is measured from a real check box. Several methods are only other names for these.
 */
package com.welneria.internal.gui;

import javax.swing.JCheckBox;

/**
 * Gaps and indents in pixels for MigLayout constraints.
 */
public class LayoutGaps {
    public static int getIndent() {
        return Utils.scale(20);
    }

    public static int getIndentGap() {
        return getIndent();
    }

    public static int getSmallIndent() {
        return Utils.scale(10);
    }

    public static int getLabelGap() {
        return Utils.scale(5);
    }

    public static int gap() {
        return Utils.scale(7);
    }

    public static int gapValue() {
        return gap();
    }

    /**
     * Indent that aligns text with the text of a check box above it.
     */
    public static int getCheckBoxIndent() {
        JCheckBox checkBox = new JCheckBox();
        // The width of a bare check box (its icon plus insets) plus the gap before its text. A new
        // check box is made on each call, so the value follows the current look and feel.
        return checkBox.getPreferredSize().width + checkBox.getIconTextGap();
    }

    public static int checkBoxIndent() {
        return getCheckBoxIndent();
    }
}
