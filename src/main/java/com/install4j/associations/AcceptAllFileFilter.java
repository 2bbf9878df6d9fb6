/*
 * A class path editor that accepts every entry type and shows an empty panel title.
 */
package com.install4j.associations;

import com.install4j.editor.model.EntryType;
import com.install4j.gui.launcher.JavaInvocationConfigPanel;
import com.install4j.editor.entries.ClassPathEditor;
import com.install4j.dsl.annotations.ProjectFile;

import java.io.File;

public class AcceptAllFileFilter extends ClassPathEditor {

    public AcceptAllFileFilter(JavaInvocationConfigPanel panel) {
        super(panel);
    }

    @Override
    public String getPanelTitle() {
        return "";
    }

    @Override
    public boolean acceptsEntryType(EntryType type) {
        return true;
    }

    @Override
    public File resolveFile(File relativeFile, ProjectFile entryFile) {
        // The entry file is ignored, so a relative path comes back exactly as given.
        return relativeFile;
    }

}
