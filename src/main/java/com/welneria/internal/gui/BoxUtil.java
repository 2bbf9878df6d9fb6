/*
 * Lays components out in a horizontal Box with fixed struts between neighbours.
 */
package com.welneria.internal.gui;

import java.awt.Component;

import javax.swing.Box;

/**
 * Rows of components.
 */
public class BoxUtil {

    /**
     * A horizontal box of the components with the gap between each two of them.
     */
    public static Box createHorizontalBox(Component[] components, int gap) {
        Box box = Box.createHorizontalBox();
        for (int i = 0; i < components.length; i++) {
            // Three components with gap 5 give c0, strut, c1, strut, c2; a gap of 0 or less adds
            // no struts.
            if (i > 0 && gap > 0) {
                box.add(Box.createHorizontalStrut(gap));
            }
            box.add(components[i]);
        }
        return box;
    }
}
