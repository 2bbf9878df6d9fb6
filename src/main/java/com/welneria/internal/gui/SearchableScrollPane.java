/*
 * Wraps a tree in a scroll pane and installs JIDE's searchable support on it, so typing searches
 * the tree's nodes.
 */
package com.welneria.internal.gui;

import com.jidesoft.swing.SearchableUtils;

import javax.swing.JScrollPane;
import javax.swing.JTree;

/**
 * Scroll pane around a tree in which typing searches the tree.
 */
public class SearchableScrollPane extends JScrollPane {
    public SearchableScrollPane(JTree tree) {
        super(tree);
        SearchableUtils.installSearchable(tree);
    }
}
