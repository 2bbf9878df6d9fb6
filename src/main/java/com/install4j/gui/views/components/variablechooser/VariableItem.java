/*
 * The node holds the variable as its user object and never takes children. toString gives the name
 * that the default cell renderer shows, and the description feeds VariableTree's tooltip.
 */
package com.install4j.gui.views.components.variablechooser;

import com.welneria.internal.gui.tree.ChooserNode;
import com.install4j.config.variable.VariableInfo;

/**
 * Chooser tree node of one variable.
 */
public class VariableItem extends ChooserNode {

    public VariableItem(VariableInfo variableInfo) {
        super(variableInfo);
        setAllowsChildren(false);
    }

    public VariableInfo getVariableInfo() {
        return (VariableInfo)getUserObject();
    }

    @Override
    public String toString() {
        return getVariableInfo().getName();
    }

    @Override
    public String getDescription() {
        return getVariableInfo().getDescription();
    }
}
