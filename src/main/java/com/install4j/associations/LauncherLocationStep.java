package com.install4j.associations;

import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.HelpUtil;
import com.install4j.gui.launcher.ExecutableConfigPanel;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.files.filesets.FileSetComboBox;
import com.install4j.ide.steps.launchers.LauncherWizard;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A launcher wizard page for where and how a launcher executable is generated. It edits the file
 * set, the target directory in the distribution tree and, for GUI launchers, an SWT/QT flag. It
 * extends the executable config panel with extra controls and a GUI-only mode option. loadSettings
 * fills the controls from the current launcher config and its executable config, and saveSettings
 * writes them back. The SWT/QT box is enabled only while the executable type is GUI.
 */
public class LauncherLocationStep extends ExecutableConfigPanel {
    private ProjectContext project;
    private JTextField directoryField;
    private FileSetComboBox fileSetCombo;
    private JButton browseButton;
    private JCheckBox swtQtCheckBox;

    public LauncherLocationStep(LauncherWizard editor, ProjectContext project) {
        super(editor);
        this.project = project;
        // Runs after project is assigned, because loadSettings reads file sets from the project.
        initPage();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();

        // Only the browse button is handled here; other sources fall through to the superclass.
        if (source == browseButton) {
            chooseDirectory();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();

        final Launcher2 config = getLauncherConfig();
        // No launcher config means nothing to load; the controls keep their values.
        if (config == null) {
            return;
        }

        // The directory lives on the executable config nested in the launcher's executable
        // settings, not on Launcher2 itself.
        final ExecutableConfig executableConfig = config.getExecutableSettings().getExecutableConfig();
        directoryField.setText(executableConfig.getExecutableDir(false));
        swtQtCheckBox.setSelected(config.isSwtApp());

        // The combo gets every file set of the project plus the launcher's current file set for
        // selection.
        fileSetCombo.setFileSets(project.getProject().getFileSettings().getFileSets(), config.getFileset());
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        final Launcher2 config = getLauncherConfig();
        final ExecutableConfig executableConfig = config.getExecutableSettings().getExecutableConfig();
        config.setSwtApp(swtQtCheckBox.isSelected());
        // Trimmed before storing; the help text says an empty directory means the installation
        // root.
        executableConfig.setExecutableDir(directoryField.getText().trim());
        // Stores the id of the chosen file set, not the file set object.
        config.setFileset(fileSetCombo.getSelectedFileSetId());
    }

    private Launcher2 getLauncherConfig() {
        return ((LauncherWizard) getOwner()).getLauncherConfig();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        directoryField = new com.welneria.internal.gui.text.VariableTextField(" ");
        browseButton = FileChooserUtil.createChooseButton();
        fileSetCombo = new FileSetComboBox();
        swtQtCheckBox = new JCheckBox("Uses SWT or QT");
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        browseButton.addActionListener(this);
    }

    @Override
    protected void addModeOptions(JPanel p, ExecutableMode e, String constraint) {
        super.addModeOptions(p, e, constraint);

        // The SWT/QT option sits under the GUI mode entry only; other modes get just the
        // superclass options.
        if (e == ExecutableMode.GUI) {
            HelpUtil.addWithHelp(wrapWithGap(swtQtCheckBox), constraint, p, "If your GUI application uses SWT or QT Jambi instead of Swing, select this option.<p>This is mainly important for correct behavior on macOS where the application must be started with special VM parameters in this case.</p>");
        }
    }

    @Override
    protected void updateEnabledState() {
        super.updateEnabledState();
        // Disabled for console and other non-GUI types, so the flag can be changed only for GUI
        // executables.
        swtQtCheckBox.setEnabled(getExecutableType() == ExecutableMode.GUI);
    }

    private void chooseDirectory() {
        // The chooser opens in the project's base directory; cancelling returns null and leaves
        // the field unchanged.
        final File f = FileChooserUtil.chooseDirectory(this, ((LauncherWizard) getOwner()).getProject().getBaseDirectory(), "Choose directory for executable", null);
        if (f != null) {
            directoryField.setText(f.getPath());
        }
    }

    @Override
    protected void addExtraControls(JPanel p) {
        // Both extra controls fill the column's width.
        final String constraint = "growx";
        p.add(new JLabel("File set:"));
        HelpUtil.addWithHelp(fileSetCombo, constraint, p, "Choose the file set to which the launcher should be added. File sets are defined in the " +
                        "<a href=\"install4j.concepts.files\">distribution tree</a>. If you do not use different file sets, " +
                        "\"Default file set\" will be the only option which is activated by default."
        );

        p.add(new JLabel("Directory:"));
        // The directory field is wrapped by the editor's createComponent before being combined
        // with the browse button.
        HelpUtil.addWithHelp(FileChooserUtil.createChooserPanel(getEditor().createComponent(directoryField), browseButton), constraint, p, "Select a directory in the distribution tree where the executable should be generated." +
                "<p>If you leave this field empty, the executable will be generated in the installation root directory.</p>");
    }

    @Override
    protected String getExecutableSuffix() {
        // HTML fragment for the suffixes of the generated executable, shown by the superclass.
        return " <tt>.exe</tt> or <tt>.sh</tt>";
    }

    @Override
    protected String getModeLabel(ExecutableMode e) {
        // Mode labels come from the enum's own description.
        return e.getInstall4jDescription();
    }
}
