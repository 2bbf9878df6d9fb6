/*
 * Builds a vertical tool bar that can't float, with two buttons that expand or collapse every row
 * of a tree. The listeners read the tree's row count again on each click.
 */
package com.welneria.internal.gui;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.JTree;

/**
 * Builds small tool bars.
 */
public class GuiFactory {
    /**
     * Vertical tool bar with buttons that expand and collapse all rows of the tree.
     */
    public static JToolBar createTreeToolbar(JTree tree) {
        JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
        toolBar.setFloatable(false);
        JButton expand = new JButton(Icons.loadIcon("expand_all.svg"));
        expand.setToolTipText(Messages.get("expand.all.action"));
        expand.addActionListener(e -> {
            // getRowCount grows as rows expand, and the loop checks it again each time. It
            // therefore also reaches children that earlier steps revealed, and one click expands
            // the whole tree.
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        });
        JButton collapse = new JButton(Icons.loadIcon("collapse_all.svg"));
        collapse.setToolTipText(Messages.get("collapse.all.action"));
        collapse.addActionListener(e -> {
            // Goes from the last row up, so the deepest rows are collapsed before their parents
            // hide them. A forward loop would collapse only the upper rows and leave the nested
            // ones expanded beneath them.
            for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                tree.collapseRow(i);
            }
        });
        toolBar.add(expand);
        toolBar.add(collapse);
        return toolBar;
    }
}
