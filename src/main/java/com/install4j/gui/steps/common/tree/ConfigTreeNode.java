/*
 * Tree node whose user object is one configuration object; its displayed text comes from toString,
 * which returns the fixed label when one was given and otherwise the user object's own text.
 */
package com.install4j.gui.steps.common.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that shows one object of the project configuration; the object is the user object.
 */
public class ConfigTreeNode extends DefaultMutableTreeNode {
    private final String label;

    public ConfigTreeNode(Object configObject) {
        this(configObject, null);
    }

    /**
     * A null label shows the object's own text.
     */
    public ConfigTreeNode(Object configObject, String label) {
        super(configObject);
        this.label = label;
    }

    @Override
    public String toString() {
        return label != null ? label : super.toString();
    }
}
