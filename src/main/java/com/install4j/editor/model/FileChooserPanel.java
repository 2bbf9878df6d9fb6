/*
 * Lets the user pick a file for a ChooserPanel path field. chooseEntry opens
 * FileChooserUtil.chooseFile filtered by the extensions and description the subclass supplies, and
 * writes the result into the inherited text field. The chooser starts at the location the launcher
 * resolves for the dialog's base config.
 */
package com.install4j.editor.model;

import com.welneria.internal.annotations.UiText;
import com.welneria.internal.gui.FileChooserUtil;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.runtime.filechooser.FileChooser;

import java.io.File;

import org.jetbrains.annotations.Nullable;

import com.install4j.dsl.annotations.ProjectFile;

public abstract class FileChooserPanel extends ChooserPanel {

    @UiText
    protected static final String PATH_HINT_TEXT = " The last path component can include a * as a placeholder for a frequently changing version number. This is not a wildcard for processing multiple matching paths.";

    protected static final String[] ARCHIVE_EXTENSIONS = new String[]{"jar", "zip"};
    protected static final String[] WILDCARD_PATTERNS = new String[]{"*"};
    protected static final String ALL_FILES_DESCRIPTION = "All files";

    protected FileChooserPanel(String label, @UiText String note) {
        super(label, note);
    }

    protected abstract String[] getFileExtensions();

    protected abstract String getFileDescription();

    @Override
    protected void chooseEntry() {
        ProjectFile baseConfig = getDialog().getConfigContext().getBaseConfig();
        // The start location is looked up under the same base config that storeFile below records
        // the chosen file's parent under.
        File location = FileChooserUtil.chooseFile(this, AbstractLauncher.getInstance()
                .resolveFile(baseConfig), getChooserTitle(), getFileExtensions(), getFileDescription(), getFileChooser());
        // With null, the field keeps its old text and nothing is stored.
        if (location != null) {
            // The chosen path goes into the field as returned, without dialog.resolveFile.
            getTextField().setText(location.getPath());
            // The parent is remembered for the next chooser. A root has none and is skipped.
            if (location.getParent() != null) {
                AbstractLauncher.getInstance().storeFile(location.getParentFile(), baseConfig);
            }
        }
    }

    /**
     * The default of null passes no custom chooser to chooseFile.
     */
    @Nullable
    protected FileChooser getFileChooser() {
        return null;
    }

}
