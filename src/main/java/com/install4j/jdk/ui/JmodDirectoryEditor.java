/*
 * Form for a JreModules.JmodDirectory entry: a directory chooser with its label and help text. It
 * creates the section and accepts the input only when validateField passes for the text field.
 */
package com.install4j.jdk.ui;

import com.install4j.config.settings.JreModules;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.editor.model.DirectoryChooserPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Form for a directory entry whose JMOD files are all linked into the bundled JRE.
 */
public class JmodDirectoryEditor extends DirectoryChooserPanel {
    public JmodDirectoryEditor() {
        super("Directory:", "All JMOD files in the directory are linked into the bundled JRE.");
    }

    @Override
    protected String getChooserTitle() {
        return "Choose JMOD Directory";
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile baseConfig) {
        return new JreModules.JmodDirectory(baseConfig);
    }

    @Override
    public boolean isInputValid() {
        // The phrase tells validateField what the field is expected to hold.
        return validateField(getTextField(), "a directory");
    }
}
