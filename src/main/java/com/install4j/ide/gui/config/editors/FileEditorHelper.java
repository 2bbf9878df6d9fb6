/*
 * Supplies the open and new-file actions of a property's file field. Both actions read the current
 * property's editor context. A ContentTypeContext with TEXT or HTML selects extensions, which
 * routes the choice through FileDialogs with a filter and, when saving, uses the first extension
 * as the default. OTHER, or no such context, falls back to an unfiltered chooser that opens in the
 * project's base directory. Call setProperty whenever the edited property changes, because titles
 * and filters are computed from it on every action.
 */
package com.install4j.ide.gui.config.editors;

import com.welneria.internal.gui.FileChooserUtil;
import com.install4j.api.beaninfo.FileContentType;
import com.install4j.c.d.b.FileChooserCallback;
import com.install4j.c.d.b.FileDialogs;
import com.install4j.gui.ProjectContext;
import com.jidesoft.grid.Property;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Chooses the files of a property; the file types offered follow the content type of the
 * property's editor context.
 */
public class FileEditorHelper implements FileChooserCallback {
    private final ProjectContext frame;
    private final Component parent;
    private Property property;

    public FileEditorHelper(ProjectContext frame, Component parent) {
        this.frame = frame;
        this.parent = parent;
    }

    public void setProperty(Property property) {
        this.property = property;
    }

    @Override
    public File chooseFile(ActionEvent e) {
        String[] extensions = getExtensions();
        if (extensions == null) {
            return FileChooserUtil.chooseFile(parent, frame.getBaseDirectory(), getTitle(), null, null, null);
        }
        return FileDialogs.showOpenDialog(parent, frame, getTitle(), extensions, getDescription());
    }

    @Override
    public File newFile(ActionEvent e) {
        String[] extensions = getExtensions();
        if (extensions == null) {
            JFileChooser chooser = new JFileChooser(frame.getBaseDirectory());
            chooser.setDialogTitle(getTitle());
            return chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
        }
        // extensions[0] is the default, so a new HTML file defaults to "html" rather than "htm".
        return FileDialogs.showSaveDialog(parent, frame, getTitle(), extensions, getDescription(), extensions[0]);
    }

    private FileContentType getContentType() {
        // Without a property, or with another kind of editor context, the content type is OTHER.
        return property != null && property.getEditorContext() instanceof ContentTypeContext context ? context.getContentType() : FileContentType.OTHER;
    }

    private String[] getExtensions() {
        return switch (getContentType()) {
            case TEXT -> new String[] {"txt"};
            case HTML -> new String[] {"html", "htm"};
            case OTHER -> null;
        };
    }

    private String getDescription() {
        // OTHER also yields "Text files", but the description is used only when extensions exist,
        // that is, for TEXT or HTML.
        return getContentType() == FileContentType.HTML ? "HTML files" : "Text files";
    }

    private String getTitle() {
        return property == null ? "Choose File" : "Choose File For " + property.getName();
    }
}
