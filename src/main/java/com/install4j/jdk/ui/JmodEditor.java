/*
 * Form for a JreModules.JmodFile entry: a file chooser limited to the jmod extension. It creates
 * the section and accepts the input only when validateField passes for the text field.
 */
package com.install4j.jdk.ui;

import com.install4j.config.settings.JreModules;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.editor.model.FileChooserPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Form for a JMOD file entry.
 */
public class JmodEditor extends FileChooserPanel {
    public JmodEditor() {
        super("JMOD file:", "The JMOD file is linked into the bundled JRE.");
    }

    @Override
    protected String[] getFileExtensions() {
        return new String[] {"jmod"};
    }

    @Override
    protected String getFileDescription() {
        return "JMOD files";
    }

    @Override
    protected String getChooserTitle() {
        return "Choose JMOD File";
    }

    @Override
    public ConfigSection createConfig(@NotNull ProjectFile baseConfig) {
        return new JreModules.JmodFile(baseConfig);
    }

    @Override
    public boolean isInputValid() {
        // This is the same check as the directory form, with "a JMOD file" naming the expected
        // value.
        return validateField(getTextField(), "a JMOD file");
    }
}
