package com.welneria.internal.dialog;

import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A page of a page dialog.
 */
public abstract class DialogPage extends JPanel {
    private final PageDialog owner;
    private final String title;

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
}
