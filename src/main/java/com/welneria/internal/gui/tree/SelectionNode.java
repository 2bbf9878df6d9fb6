/*
 * Selectable tree leaf whose user object is null; it supplies the picked value through getValue
 * and a non-null tooltip description.
 */
package com.welneria.internal.gui.tree;

import org.jetbrains.annotations.NotNull;

/**
 * Leaf of a selection tree that stands for a value the user can pick.
 */
public abstract class SelectionNode extends ChooserNode {

    protected SelectionNode() {
        super(null);
    }

    @Override
    @NotNull
    public abstract String getDescription();

    public abstract Object getValue();
}
