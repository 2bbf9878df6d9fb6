/*
 * Assembles buttons, separators and glue in a Box along one axis chosen at construction. Every add
 * method first inserts a strut of the requested size, but only when the box already has a
 * component, so there is never a leading gap. getBox returns the live box, which later adds still
 * change.
 */
package com.welneria.internal.gui.layout;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Builds a row or column of tool buttons; each added item is preceded by a gap of the given size.
 */
public class ButtonBoxBuilder {
    /**
     * Default gap between buttons, in pixels.
     */
    public static final int GAP = 3;

    private final boolean horizontal;
    private final Box box;

    public ButtonBoxBuilder(boolean horizontal) {
        this.horizontal = horizontal;
        this.box = new Box(horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS);
    }

    public void addComponent(JComponent component, int gap) {
        addGap(gap);
        // Left alignment lines components up along the left edge in a vertical box.
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(component);
    }

    /**
     * Adds a button showing the action's icon only, with the action's name as tooltip.
     */
    public void addAction(Action action, int gap) {
        JButton button = new JButton(action);
        // Without an icon the button keeps its text, since hiding it would leave the button blank.
        if (button.getIcon() != null) {
            button.setHideActionText(true);
            button.setToolTipText((String)action.getValue(Action.NAME));
        }
        addComponent(button, gap);
    }

    public void addSeparator(int gap) {
        JSeparator separator = new JSeparator(horizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        // The 2-pixel cap keeps the box layout from stretching the separator across the free
        // space.
        separator.setMaximumSize(horizontal ? new Dimension(2, Integer.MAX_VALUE) : new Dimension(Integer.MAX_VALUE, 2));
        addComponent(separator, gap);
    }

    public void addGlue(int gap) {
        addGap(gap);
        box.add(horizontal ? Box.createHorizontalGlue() : Box.createVerticalGlue());
    }

    private void addGap(int gap) {
        // Example: adding a button with gap 3 and then a separator with gap 5 yields button,
        // 5-pixel strut, separator; the 3 is dropped.
        if (box.getComponentCount() > 0) {
            box.add(horizontal ? Box.createHorizontalStrut(gap) : Box.createVerticalStrut(gap));
        }
    }

    public Box getBox() {
        return box;
    }
}
