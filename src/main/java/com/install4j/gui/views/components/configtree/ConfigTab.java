/*
 * The constructor runs initComponents and then layoutComponents, so subclasses create their
 * components before placing them. Both run before subclass fields are assigned. The page, the
 * controller and the project context are reached by walking from the page up to its controller.
 */
package com.install4j.gui.views.components.configtree;

import com.install4j.editor.binding.ViewActivator;
import com.install4j.gui.ProjectContext;

import javax.swing.JPanel;

/**
 * One tab of a configuration page; V is the edited object and T the tree it is selected in.
 */
public abstract class ConfigTab<V, T extends ConfigTree> extends JPanel {
    private final ConfigPage page;

    protected ConfigTab(ConfigPage page) {
        this.page = page;
        initComponents();
        layoutComponents();
    }

    protected void initComponents() {
    }

    protected void layoutComponents() {
    }

    /**
     * Shows the current values of the edited object.
     */
    public void refresh() {
    }

    public ConfigPage getPage() {
        return page;
    }

    public ConfigController getController() {
        return page.getController();
    }

    public ProjectContext getFrameContext() {
        return getController().getProjectContext();
    }

    /**
     * Activator for the undo edit of a change on this tab.
     */
    public ViewActivator markChanged() {
        // Each call returns a new activator from the controller, so the method can serve as a
        // supplier for bound fields.
        return getController().createViewActivator();
    }
}
