/*
 * initComponents, which ConfigPage calls before addTabs, creates the edit panel that addTabs then
 * puts on the single Variable tab. setVariable stores the variable before bindValues, which reads
 * it back through getVariable, and only then switches to the tabs.
 */
package com.install4j.gui.views.components.variablechooser.common;

import com.install4j.config.variable.Variable;
import com.install4j.gui.views.components.configtree.ConfigPage;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Page for the selected variable: an overview while no variable is selected, otherwise the tabs
 * that edit the variable.
 */
public abstract class VariablePage<V extends Variable, T extends VariablesTree> extends ConfigPage {
    /**
     * These fields have no initializers, so the edit panel assigned during the superclass
     * constructor is kept.
     */
    private VariableEditPanel editPanel;
    private V variable;

    protected VariablePage(VariablesController controller) {
        super(controller);
    }

    @NotNull
    protected abstract VariableOverviewPanel createOverviewPanel();

    protected abstract VariableEditPanel createEditPanel();

    @Override
    protected void initComponents() {
        super.initComponents();
        editPanel = createEditPanel();
    }

    @Override
    protected JComponent createOverviewComponent() {
        return createOverviewPanel();
    }

    @Override
    protected void addTabs() {
        super.addTabs();
        addTab("Variable", editPanel);
    }

    public V getVariable() {
        return variable;
    }

    public void setVariable(V variable) {
        this.variable = variable;
        editPanel.bindValues();
        showTabs();
    }
}
