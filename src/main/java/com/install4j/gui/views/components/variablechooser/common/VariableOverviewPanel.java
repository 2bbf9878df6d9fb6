/*
 * Its button shares the tree's new content action, so clicking it adds and selects a new variable
 * node. It reads the tree through the controller, so the tree must already exist when the page is
 * built.
 */
package com.install4j.gui.views.components.variablechooser.common;

import com.welneria.internal.gui.MultilineLabel;
import com.install4j.config.variable.Variable;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Shown while no variable is selected: how to add and edit variables.
 */
public class VariableOverviewPanel<V extends Variable> extends JPanel {

    public VariableOverviewPanel(VariablePage<V, ?> page) {
        super(new MigLayout("wrap 1", "[grow]"));
        add(new MultilineLabel("Select a variable in the tree to edit it, or add a new variable."), "growx");
        add(new JButton(page.getController().getTreeComponent().getNewContentAction()));
    }
}
