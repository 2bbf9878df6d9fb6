/*
 * Configures a scroll pane entirely from constructor arguments, using a ContentArea viewport that
 * can push its background onto the view.
 */
package com.welneria.internal.gui.scroll;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Scroll pane set up in one call with its headers, corners and scroll bar policies.
 */
public class ExtendedScrollPane extends JScrollPane {
    private final ContentArea contentArea = new ContentArea();

    public ExtendedScrollPane(Component view, Component rowHeader, Component columnHeader, Component upperLeft,
                              Component upperRight, Component lowerLeft, Component lowerRight,
                              boolean horizontalScrollBarAlways, boolean verticalScrollBarAlways) {
        // The custom viewport has to be installed before setViewportView, which places the view
        // into the existing viewport.
        setViewport(contentArea);
        setViewportView(view);
        setRowHeaderView(rowHeader);
        setColumnHeaderView(columnHeader);
        // A null corner argument leaves that corner empty.
        setCorner(UPPER_LEFT_CORNER, upperLeft);
        setCorner(UPPER_RIGHT_CORNER, upperRight);
        setCorner(LOWER_LEFT_CORNER, lowerLeft);
        setCorner(LOWER_RIGHT_CORNER, lowerRight);
        // Each flag chooses between a scroll bar that is always visible and one shown only when
        // the view does not fit.
        setHorizontalScrollBarPolicy(horizontalScrollBarAlways ? HORIZONTAL_SCROLLBAR_ALWAYS : HORIZONTAL_SCROLLBAR_AS_NEEDED);
        setVerticalScrollBarPolicy(verticalScrollBarAlways ? VERTICAL_SCROLLBAR_ALWAYS : VERTICAL_SCROLLBAR_AS_NEEDED);
    }

    public ContentArea getContentArea() {
        return contentArea;
    }

    /**
     * The viewport, which can hand its background on to the view.
     */
    public static class ContentArea extends JViewport {
        public void applyBackground() {
            // Without a view there is nothing to color, so the call does nothing.
            if (getView() != null) {
                getView().setBackground(getBackground());
            }
        }
    }
}
