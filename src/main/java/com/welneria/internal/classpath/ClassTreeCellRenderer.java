/*
 * Renders class tree nodes with the default label and then swaps in the package or class icon set
 * on this renderer.
 */
package com.welneria.internal.classpath;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows package and class nodes with their icons.
 */
public class ClassTreeCellRenderer extends DefaultTreeCellRenderer {
    private Icon packageIcon;
    private Icon classIcon;

    public void setPackageIcon(Icon packageIcon) {
        this.packageIcon = packageIcon;
    }

    public void setClassIcon(Icon classIcon) {
        this.classIcon = classIcon;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The super call sets the text, colors and a default icon. Values that are not
        // ClassTreeNodes keep that default icon, and an icon never set shows as none.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof ClassTreeNode node) {
            setIcon(node.isPackage() ? packageIcon : classIcon);
        }
        return this;
    }
}
