/*
 * The page uses a card layout with two cards: the overview, which shows first because it is added
 * first, and a tabbed pane filled by addTabs. The constructor calls initComponents before creating
 * the overview and the tabs, so subclasses can create their tab components there and add them in
 * addTabs.
 */
package com.install4j.gui.views.components.configtree;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Page for the selected node of a configuration tree: an overview, or tabs that edit the node.
 */
public abstract class ConfigPage extends JPanel {
    private static final String OVERVIEW_CARD = "overview";
    private static final String TABS_CARD = "tabs";

    private final ConfigController controller;
    private final CardLayout cardLayout = new CardLayout();
    private final JTabbedPane tabbedPane = new JTabbedPane();

    protected ConfigPage(ConfigController controller) {
        this.controller = controller;
        setLayout(cardLayout);
        initComponents();
        add(createOverviewComponent(), OVERVIEW_CARD);
        addTabs();
        add(tabbedPane, TABS_CARD);
        // The listener is registered after the tabs are added, so adding them during construction
        // does not call selectedTabChanged.
        tabbedPane.addChangeListener(e -> selectedTabChanged());
    }

    protected void initComponents() {
    }

    protected abstract JComponent createOverviewComponent();

    protected void addTabs() {
    }

    protected void addTab(String title, ConfigTab tab) {
        tabbedPane.addTab(title, tab);
    }

    protected void selectedTabChanged() {
    }

    public ConfigController getController() {
        return controller;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    /**
     * showOverview and showTabs only switch cards; the tab components and their values stay as
     * they are while hidden.
     */
    public void showOverview() {
        cardLayout.show(this, OVERVIEW_CARD);
    }

    public void showTabs() {
        cardLayout.show(this, TABS_CARD);
    }

    /**
     * Commits the edit of a table cell in the window.
     */
    public void stopEditing() {
        controller.getProjectContext().stopEditing();
    }
}
