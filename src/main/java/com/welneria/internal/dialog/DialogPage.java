/*
 * Base class for one page of a PageDialog. The dialog wires its three buttons, calls setUp once
 * per page, calls onEnter each time the page's step is entered, calls loadSettings on refresh, and
 * calls validatePage and then saveSettings before leaving. The Scrollable methods make a
 * JScrollPane fit the page to its width and scroll it only vertically.
 */
package com.welneria.internal.dialog;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * A page of a page dialog. In a scrolling dialog it takes the dialog's width, so its texts wrap,
 * and scrolls only vertically.
 */
public abstract class DialogPage extends JPanel implements Scrollable {
    private final PageDialog owner;
    private final String title;
    /**
     * Navigation buttons shown below this page; the page may relabel or disable them.
     */
    protected final JButton backButton = new JButton("< Back");
    protected final JButton nextButton = new JButton("Next >");
    protected final JButton cancelButton = new JButton("Cancel");

    protected DialogPage(PageDialog owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    public PageDialog getOwner() {
        return owner;
    }

    protected String getTitle() {
        return title;
    }

    /**
     * The window that shows this page, or null while it is not shown.
     */
    public Window getWindow() {
        // getWindowAncestor returns null while the page is in no window.
        return SwingUtilities.getWindowAncestor(this);
    }

    /**
     * Shows this page.
     */
    public abstract void open();

    /**
     * Called once before the page is first shown.
     */
    protected void setUp() {
    }

    /**
     * Called each time the page's step is entered.
     */
    public void onEnter() {
    }

    protected void loadSettings() {
    }

    protected void saveSettings() {
    }

    public boolean validatePage() {
        // Returning false keeps the user on this page: move and finish then neither save nor
        // leave.
        return true;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Arrow and wheel steps scroll 16 pixels.
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Page up and page down move one full visible height.
        return visibleRect.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // If the viewport is 400 tall and the page prefers 300, the page stretches to fill it. If
        // the page prefers 600, it keeps its height and scrolls. Outside a viewport the result is
        // false.
        return getParent() instanceof JViewport viewport && viewport.getHeight() > getPreferredSize().height;
    }
}
