/*
 * Base tree node wrapping a JdkNode for a styled tree. It uses the node's display name as both its
 * label and toString. It sets the folder icon for the closed, open and leaf states, so even a leaf
 * renders as a folder unless a sealed subclass overrides this.
 */
package com.install4j.jdk.ui

import com.welneria.internal.gui.Icons
import com.install4j.jdk.spi.JdkNode
import com.jidesoft.swing.StyledLabelBuilder
import com.jidesoft.tree.StyledTreeCellRenderer
import javax.swing.tree.DefaultMutableTreeNode

sealed class JdkTreeNode<T : JdkNode>(val node: T) : DefaultMutableTreeNode() {
    open fun applyRendererIcons(renderer: StyledTreeCellRenderer) {
        renderer.closedIcon = Icons.FOLDER
        renderer.openIcon = Icons.FOLDER
        renderer.leafIcon = Icons.FOLDER
    }

    open fun appendLabel(builder: StyledLabelBuilder) {
        builder.add(node.displayName)
    }

    override fun toString(): String {
        return node.displayName
    }
}
