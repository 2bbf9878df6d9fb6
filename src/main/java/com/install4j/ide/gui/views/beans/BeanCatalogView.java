/*
 * Gives the catalog's dialogs their owning window and the project context without tying them to a
 * concrete view class.
 */
package com.install4j.ide.gui.views.beans;

import com.install4j.gui.ProjectContext;

import java.awt.Window;

/**
 * View that lists the beans of a project and opens the dialogs for adding new ones.
 */
public interface BeanCatalogView {
    /**
     * The window that the view's dialogs belong to.
     */
    Window getDialogOwner();

    ProjectContext getFrame();
}
