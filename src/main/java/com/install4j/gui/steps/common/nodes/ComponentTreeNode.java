/*
 * Leaf tree node that holds one Component2 as its user object; because children are disallowed,
 * DefaultMutableTreeNode rejects any add with an IllegalStateException.
 */
package com.install4j.gui.steps.common.nodes;

import com.install4j.config.component.Component2;
import com.install4j.gui.steps.common.tree.ConfigTreeNode;

/**
 * Leaf node of an installation component.
 */
public class ComponentTreeNode extends ConfigTreeNode {

    public ComponentTreeNode(Component2 component) {
        super(component);
        setAllowsChildren(false);
    }

    public Component2 getComponent() {
        return (Component2)getUserObject();
    }
}
