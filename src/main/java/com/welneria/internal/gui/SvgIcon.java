/*
 * Icon of a fixed pixel size, named by a class path resource path, that checks when it is created
 * that the resource exists. The variant getters return this icon, or a new 32-pixel icon with the
 * same path for getLarge, so callers can ask for small, tinted, selected or disabled forms in the
 * same way. bind and bindTo set the icon as an action's small icon.
 */
package com.welneria.internal.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.UIManager;

/**
 * Icon read from an SVG resource. No SVG renderer is on the class path, so the icon keeps its size
 * and paints nothing; a missing resource is reported when the icon is created.
 */
public class SvgIcon implements Icon {
    private final String path;
    private final int width;
    private final int height;

    /**
     * Sizes are used as given, in pixels, with no DPI scaling. A missing resource only prints a
     * line to standard error, and the icon is still built.
     */
    public SvgIcon(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
        // A path with a leading slash is looked up from the class path root; any other path is
        // relative to this class's package.
        URL url = SvgIcon.class.getResource(path);
        if (url == null) {
            System.err.println("missing icon " + path);
        }
    }

    public String getPath() {
        return path;
    }

    public SvgIcon getDefault() {
        return this;
    }

    /**
     * The icon drawn in the given color. Without an SVG renderer nothing is drawn, so this is the
     * icon itself.
     */
    public SvgIcon tinted(Color color) {
        return this;
    }

    public Icon getIcon() {
        return this;
    }

    /**
     * The icon at menu size, as it is.
     */
    public Icon getSmall() {
        return this;
    }

    /**
     * The icon at toolbar size, 32 pixels.
     */
    public Icon getLarge() {
        // A new instance, so the resource check runs again.
        return new SvgIcon(path, 32, 32);
    }

    /**
     * The icon as the look and feel shows a disabled icon.
     */
    public Icon getDisabledIcon() {
        return UIManager.getLookAndFeel().getDisabledIcon(null, this);
    }

    /**
     * The icon in the selection foreground of the list when selected.
     */
    public Icon getIcon(boolean selected, JList<?> list) {
        // Because tinted returns this icon, both branches give the same icon, and a null list
        // gives it too.
        return selected && list != null ? tinted(list.getSelectionForeground()) : this;
    }

    /**
     * The icon in the selection foreground of the table when selected.
     */
    public Icon getSelectionIcon(boolean selected, JTable table) {
        // As in getIcon, a selected or unselected table row both get this same icon.
        return selected && table != null ? tinted(table.getSelectionForeground()) : this;
    }

    /**
     * Sets this icon as the small icon of the action.
     */
    public void bind(Action action) {
        action.putValue(Action.SMALL_ICON, this);
    }

    public void bindTo(Action action) {
        bind(action);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
