/*
 * Chooser tree node showing its title, whose description NodeRenderer uses as the tooltip.
 */
package com.welneria.internal.gui.tree;

/**
 * Titled group of a chooser tree.
 */
public class GroupNode extends ChooserNode {
    private final String description;

    public GroupNode(String title, String description) {
        super(title);
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
