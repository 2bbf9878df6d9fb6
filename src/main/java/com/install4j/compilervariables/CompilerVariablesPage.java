/*
 * Detail page for the selected compiler variable. It uses VariableOverridePanel as its edit panel
 * and adds a "Media Overrides" tab to the base page. That tab is created in initComponents after
 * the base components, and the page keeps it in step. Its table is rebuilt when the variable
 * changes or when the tab is selected. Its editing stops whenever the page stops editing or the
 * tab changes.
 */
package com.install4j.compilervariables;

import com.install4j.config.variable.PlatformVariable;
import com.install4j.gui.views.components.variablechooser.common.VariableEditPanel;
import com.install4j.gui.views.components.variablechooser.common.VariableOverviewPanel;
import com.install4j.gui.views.components.variablechooser.common.VariablePage;

import org.jetbrains.annotations.NotNull;

public class CompilerVariablesPage extends VariablePage<PlatformVariable, CompilerVariablesTree> {
    private MediaOverridesTab mediaOverridesTab;

    public CompilerVariablesPage(CompilerVariablesManager model) {
        super(model);
    }

    /**
     * Also serves as the edit panel, through createEditPanel.
     */
    protected VariableOverridePanel createVariableOverridePanel() {
        return new VariableOverridePanel(this);
    }

    @NotNull
    @Override
    protected VariableOverviewPanel createOverviewPanel() {
        return new VariableOverviewPanel<>(this);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        mediaOverridesTab = new MediaOverridesTab(this);
    }

    @Override
    protected void addTabs() {
        super.addTabs();
        addTab(MediaOverridesTab.MEDIA_OVERRIDES_TITLE, mediaOverridesTab);
    }

    @Override
    protected void selectedTabChanged() {
        super.selectedTabChanged();
        // Any open cell edit in the overrides table is ended on every tab switch.
        mediaOverridesTab.stopEditing();

        // When the overrides tab is entered, editing in the other tabs is stopped before the table
        // is rebuilt from the current variable.
        if (getTabbedPane().getSelectedComponent() == mediaOverridesTab) {
            stopEditing();
            mediaOverridesTab.refresh();
        }
    }

    @Override
    public void setVariable(PlatformVariable variable) {
        super.setVariable(variable);
        mediaOverridesTab.refresh();
    }

    @Override
    public void stopEditing() {
        super.stopEditing();
        mediaOverridesTab.stopEditing();
    }

    @Override
    protected VariableEditPanel createEditPanel() {
        return createVariableOverridePanel();
    }
}
