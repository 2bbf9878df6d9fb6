/*
 * Shows a container's form components in a JList. The list holds an array copied from getChildren,
 * so it does not follow later changes to the container until reload is called.
 */
package com.install4j.frontend.gui.views.forms;

import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.FormComponentContainer;

import javax.swing.JList;

/**
 * List of the form components of a container.
 */
public class ComponentListEditor extends JList<BeanConfig> {
    private final FormComponentContainer container;

    public ComponentListEditor(FormComponentContainer container) {
        this.container = container;
        reload();
    }

    /**
     * Shows the children of the container again, after they were replaced.
     */
    public void reload() {
        setListData(container.getChildren().toArray(new BeanConfig[0]));
    }
}
