/*
 * Implements a path panel whose button opens a directory chooser. The chooser starts at a location
 * the launcher resolves for the project's base config. When a directory is picked, its parent is
 * stored for that base config. The dialog's resolveFile then adjusts the path, and the result
 * fills the text field.
 */
package com.install4j.editor.model;

import com.welneria.internal.annotations.UiText;
import com.welneria.internal.gui.FileChooserUtil;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.runtime.filechooser.DirectoryChooser;

import java.io.File;

import org.jetbrains.annotations.Nullable;

import com.install4j.dsl.annotations.ProjectFile;

public abstract class DirectoryChooserPanel extends ChooserPanel {

    protected DirectoryChooserPanel(String label, @UiText String note) {
        super(label, note);
    }

    @Override
    protected void chooseEntry() {
        ProjectFile baseConfig = getDialog().getConfigContext().getBaseConfig();
        File location = FileChooserUtil.chooseDirectory(this, AbstractLauncher.getInstance()

                .resolveFile(baseConfig), getChooserTitle(), getDirectoryChooser());
        // A null result leaves the text field unchanged.
        if (location != null) {
            // A root directory has no parent, so nothing is stored for it.
            if (location.getParent() != null) {
                AbstractLauncher.getInstance().storeFile(location.getParentFile(), baseConfig);
            }
            location = getDialog().resolveFile(location, baseConfig);
            getTextField().setText(location.getPath());
        }
    }

    @Nullable
    protected DirectoryChooser getDirectoryChooser() {
        return null;
    }

}
