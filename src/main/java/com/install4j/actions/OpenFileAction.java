/*
 * Base for actions that pick a project file with a file chooser and open it in the project
 * context. Subclasses supply the name, description, icons, starting directory and how to remember
 * the chosen directory. The constructor calls those hooks, so an override must not rely on fields
 * that the subclass constructor sets.
 */
package com.install4j.actions;

import com.welneria.internal.gui.BaseAction;
import com.install4j.gui.ProjectContext;
import com.install4j.gui.ProjectFileFilter;
import com.install4j.runtime.filechooser.FileChooser;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.Icon;

public abstract class OpenFileAction extends BaseAction {

    private ProjectContext frame;

    protected OpenFileAction(ProjectContext frame) {
        this.frame = frame;
        setLocalizedName(getName());
        putValue(Action.SHORT_DESCRIPTION, getDescription());
        putValue(Action.SMALL_ICON, getSmallIcon());
        Icon largeIcon = getLargeIcon();
        // A null large icon is not stored, which lets subclasses without one return null.
        if (largeIcon != null) {
            putValue("largeIcon", largeIcon);
        }
    }

    protected abstract Icon getLargeIcon();

    protected abstract Icon getSmallIcon();

    protected abstract String getDescription();

    protected abstract String getName();

    protected abstract File getInitialDirectory();

    protected abstract void saveDirectory(String directory);

    protected ProjectContext getFrame() {
        return frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FileChooser fileChooser = FileChooser.create().parent(frame.getFrame()).currentDirectory(getInitialDirectory()).addFileFilter(new ProjectFileFilter()).title("Open install4j project");
        // Cancelling the chooser returns without saving a directory or opening anything.
        if (!fileChooser.select()) {
            return;
        }

        File selectedFile = fileChooser.getSelectedFile();
        // The file's parent directory is saved before the project is opened.
        saveDirectory(selectedFile.getParent());
        frame.openProject(selectedFile.getPath());
    }

}
