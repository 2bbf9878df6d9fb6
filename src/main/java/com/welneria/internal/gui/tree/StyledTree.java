package com.welneria.internal.gui.tree;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeModel;

/**
 * Tree with the framework's look: tooltips on and large model off.
 */
public class StyledTree extends JTree {
    public StyledTree(TreeModel model) {
        super(model);
        ToolTipManager.sharedInstance().registerComponent(this);
    }
}
