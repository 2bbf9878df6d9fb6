/*
 * A launcher wizard page that lets the user pick an existing executable from the distribution tree
 * to act as an external launcher. loadSettings fills the path field from the launcher config, or
 * clears it when there is none, and saveSettings stores the trimmed path back. The browse button
 * routes through actionPerformed to a file chooser that writes the chosen path into the field.
 * validatePage rejects an empty path.
 */
package com.install4j.associations;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.config.launcher.Launcher2;
import com.install4j.ide.steps.launchers.LauncherWizard;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ExternalLauncherStep extends AbstractConfigPage {
    private static final String pageName = ExternalLauncherStep.class.getName();

    private JTextField executablePathField;
    private JButton browseButton;
    /**
     * File pattern handed to the chooser together with the "All files" label, so no file type is
     * filtered out.
     */
    private String[] allowedFileTypes = {"*"};

    public ExternalLauncherStep(LauncherWizard editor) {
        super(editor, pageName);
        initPage();
    }

    /**
     * The browse button is the only source handled here; all other events go on to the superclass.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();

        if (source == browseButton) {
            chooseExecutable();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        final Launcher2 launcher2Config = ((LauncherWizard) getOwner()).getLauncherConfig();
        if (launcher2Config == null) {
            // Cleared rather than left alone, so a field from an earlier load shows no stale path.
            executablePathField.setText("");
        } else {
            executablePathField.setText(launcher2Config.getExternalFile(false));
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        final Launcher2 launcher2Config = ((LauncherWizard) getOwner()).getLauncherConfig();
        launcher2Config.setExternalFile(executablePathField.getText().trim());
    }

    @Override
    public boolean validatePage() {
        // The page name doubles as the page id for the validation message.
        return checkNotEmpty(pageName, executablePathField, "Please enter the launcher executable");
    }

    @Override
    protected String getTitle() {
        return "Select executable for external launcher";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        executablePathField = new com.welneria.internal.gui.text.VariableTextField();
        browseButton = FileChooserUtil.createChooseButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // The page itself is the listener, so clicks arrive in actionPerformed above.
        browseButton.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        final JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow]", "[][]"));

        panel.add(new MultilineLabel("Please select an executable from your distribution tree that will serve as an application launcher.\n\n" +
                "If you have platform dependent executables, you can create multiple external launchers and select them in the appropriate media files.\n\n"), "growx, spanx");

        panel.add(new JLabel("Selected executable:"));
        panel.add(FileChooserUtil.createChooserPanel(executablePathField, browseButton), "growx");
        return panel;
    }

    private void chooseExecutable() {
        // No start directory is given (null). A cancelled dialog returns null and leaves the field
        // unchanged.
        final File f = FileChooserUtil.chooseFile(getWindow(), null, "Choose executable", allowedFileTypes, "All files", getFileChooser(false));
        if (f != null) {
            executablePathField.setText(f.toString());
        }
    }
}
