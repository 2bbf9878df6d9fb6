/*
 * Supplies the file dialogs used to pick or create a comment file, limited to .html, .htm and .txt
 * files. chooseFile opens an open dialog and newFile a save dialog that is also given "html". Both
 * are anchored on the given parent component and project context.
 */
package com.install4j.autoupdate.options;

import com.install4j.gui.ProjectContext;
import com.install4j.c.d.b.FileChooserCallback;
import com.install4j.c.d.b.FileDialogs;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JComponent;

public class CommentFileChooser implements FileChooserCallback {

    private static final String[] FILE_EXTENSIONS = {"html", "htm", "txt"};

    private JComponent parent;
    private ProjectContext frame;

    public CommentFileChooser(JComponent parent, ProjectContext frame) {
        this.parent = parent;
        this.frame = frame;
    }

    @Override
    public File chooseFile(ActionEvent actionEvent) {
        return FileDialogs.showOpenDialog(parent, frame, "Choose file for comment text", FILE_EXTENSIONS, "HTML and text files");
    }

    @Override
    public File newFile(ActionEvent actionEvent) {
        return FileDialogs.showSaveDialog(parent, frame, "New file for comment text", FILE_EXTENSIONS, "HTML and text files", "html");
    }
}
