/*
 * Gives an edit dialog its parent window and the project context, which is returned by getFrame.
 */
package com.install4j.ide.gui.components;

import com.install4j.gui.ProjectContext;

import java.awt.Window;

/**
 * What opens an edit dialog: the window the dialog belongs to and the project window.
 */
public interface DialogOwner {
    Window getOwnerWindow();

    ProjectContext getFrame();
}
