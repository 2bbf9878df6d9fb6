/*
 * Backs an editor page that edits the executable's mode, name, working directory, console and
 * exception flags in the shared ExecutableConfig. createComponents builds the widgets that
 * addListeners, createContentPanel, loadSettings and saveSettings all dereference, so it has to
 * run before them. Selecting a mode radio button writes stream-redirect flags into the config at
 * once, while the other values go back only in saveSettings. Subclasses supply the suffix text,
 * the mode labels and extra controls placed below the name field.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.annotations.Html;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.text.VariableTextField;
import com.install4j.api.Util;
import com.install4j.launcher.AlertDialogs;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class ExecutableConfigPanel extends AbstractConfigPage {

    /**
     * Extensions are listed without a leading dot.
     */
    public static final String[] ICON_EXTENSIONS = {"ico"};

    private static final String className = ExecutableConfigPanel.class.getName();

    /**
     * Default width for the name and working directory fields; on macOS the working directory
     * field uses 16 columns instead.
     */
    private static final int textFieldColumns = 20;

    private EnumRadioGroup<ExecutableMode> modeButtons;

    private JCheckBox allowConsoleCheckBox;
    private JTextField executableNameField;
    private JCheckBox workingDirCheckBox;
    private JTextField workingDirField;
    private JCheckBox failOnExceptionCheckBox;

    public ExecutableConfigPanel(ConfigEditor editor) {
        super(editor, className);
    }

    protected abstract void addExtraControls(JPanel panel);

    @Html
    protected abstract String getExecutableSuffix();

    @Html
    protected abstract String getModeLabel(ExecutableMode mode);

    /**
     * Only the working directory checkbox and the mode buttons are registered here; any other
     * source is passed on to the base page.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == workingDirCheckBox) {
            updateEnabledState();
        } else if (modeButtons.contains(source)) {
            // A mode not listed in the switch leaves the redirect flags untouched, but the enabled
            // state is still refreshed below.
            switch (getExecutableType()) {
                case GUI:
                    setGuiMode();
                    break;
                case CONSOLE:
                    setConsoleMode();
                    break;
                case SERVICE:
                    setServiceMode();
                    break;
            }
            updateEnabledState();
        } else {
            super.actionPerformed(event);
        }
    }

    /**
     * The name is checked first, and because of short-circuiting, only the first failing check
     * shows its message; the working directory is required only while its checkbox is selected.
     */
    @Override
    public boolean validatePage() {
        String category = "executable";

        return validateExecutableName()
                && (!workingDirCheckBox.isSelected() || checkNotEmpty(category, workingDirField,
                "Please enter the working directory for the executable"));
    }

    /**
     * Rejects an empty name, then a name ending in .exe or .sh, compared after trimming and
     * lowercasing, so " App.EXE " fails as well.
     */
    private boolean validateExecutableName() {
        String category = "executable";
        if (!checkNotEmpty(category, executableNameField, "Please enter the name of the executable")) return false;
        String trimmedName = executableNameField.getText().trim().toLowerCase();
        if (trimmedName.endsWith(".exe") || trimmedName.endsWith(".sh")) {
            // The page is shown first so that the dialog and the focus request refer to a visible
            // field.
            getEditor().showPage(category);
            AlertDialogs.showInfo(getWindow(), "Invalid executable name",
                    "Please enter the executable name without the " + trimmedName.substring(trimmedName.lastIndexOf('.')) + " suffix.", 2);
            executableNameField.requestFocus();
            return false;
        }
        return true;
    }

    @Override
    protected String getTitle() {
        return "Configure executable";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        ExecutableConfig executable = getConfig().getExecutable();
        modeButtons.setSelected(executable.getExecutableMode());
        executableNameField.setText(executable.getExecutableName(false));
        workingDirCheckBox.setSelected(executable.isChangeWorkingDirectory());
        workingDirField.setText(executable.getWorkingDirectory(false));
        failOnExceptionCheckBox.setSelected(executable.isFailOnStderrOutput());
        allowConsoleCheckBox.setSelected(executable.isCheckConsoleParameter());
        updateEnabledState();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        ExecutableConfig executable = getConfig().getExecutable();
        executable.setExecutableMode(getExecutableType());
        executable.setName(executableNameField.getText().trim());
        executable.setChangeWorkingDirectory(workingDirCheckBox.isSelected());
        executable.setWorkingDirectory(workingDirField.getText().trim());
        executable.setFailOnStderrOutput(failOnExceptionCheckBox.isSelected());
        executable.setCheckConsoleParameter(allowConsoleCheckBox.isSelected());
    }

    protected ExecutableMode getExecutableType() {
        return modeButtons.getSelected();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Only selectable modes get buttons, so getExecutableType returns one of them.
        modeButtons = new EnumRadioGroup<>(ExecutableMode.getSelectableModes());

        allowConsoleCheckBox = new JCheckBox("Allow -console parameter");

        executableNameField = new VariableTextField(textFieldColumns);
        GuiUtil.configureTextField(executableNameField);

        workingDirCheckBox = new JCheckBox("Change working directory to:");
        workingDirField = new VariableTextField(Util.isMacOS() ? 16 : textFieldColumns);
        workingDirField.putClientProperty("showLauncherRuntimeVariables", Boolean.TRUE);
        GuiUtil.configureTextField(workingDirField);

        failOnExceptionCheckBox = new JCheckBox("Fail if an exception in the main thread is thrown");
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        workingDirCheckBox.addActionListener(this);
        modeButtons.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));

        panel.add(new JLabel("Executable type:"));

        for (ExecutableMode mode : ExecutableMode.getSelectableModes()) {
            // A button whose mode has ordinal 0 gets "sgx modeButtons" and sits beside the
            // "Executable type:" label; every other button adds ", skip" to leave the label column
            // empty. All of them share one size group.
            HelpUtil.addWithHelp(modeButtons.getButton(mode), "sgx modeButtons" + ((mode.ordinal() == 0) ? "" : ", skip"), panel, getModeLabel(mode));
            // The mode's options go on the following row, in the same column and size group as the
            // buttons.
            addModeOptions(panel, mode, "skip, sgx modeButtons");
        }

        panel.add(new JLabel("Executable name:"), "newline");
        HelpUtil.addWithHelp(getEditor().createComponent(executableNameField), "sgx modeButtons", panel,
                "Enter the name of the executable <b>without</b> any trailing " + getExecutableSuffix());

        addExtraControls(panel);

        HelpUtil.addCheckBoxWithHelp(failOnExceptionCheckBox, "spanx", panel,
                "Generated executables can monitor whether the main method throws an exception and show an error dialog in that case." +
                        "<p>This provides a generic startup error notification facility for the developer that handles a range of errors that would otherwise not be notified correctly.</p>");

        // The checkbox and its field share one row that spans both columns.
        panel.add(workingDirCheckBox, "spanx, split");
        HelpUtil.addWithHelpNoConstraints(getEditor().createComponent(workingDirField), panel,
                "For some applications you may want to change the working directory to a specific directory <b>relative to the executable</b>, " +
                        "for example to read config files that are in a fixed location." +
                        "<p>To change the current directory to the same directory where the executable is located, " +
                        "enter a single dot.</p>");


        panel.add(createHelpPanel("executable"), "newline para, spanx");

        return panel;
    }

    /**
     * Only GUI mode gets an option here, the indented console checkbox; subclasses may override
     * this to add options for other modes.
     */
    protected void addModeOptions(JPanel panel, ExecutableMode mode, String constraints) {
        if (mode == ExecutableMode.GUI) {
            HelpUtil.addWithHelp(wrapWithGap(allowConsoleCheckBox),
                    constraints, panel,
                    "On Windows, if you launch a GUI application executable from a console window, it can neither write to or read from that console window." +
                            "<p>If this option is selected and the user passes the <tt>-console</tt> parameter on the command line, " +
                            "the launcher will try to acquire the console window and redirect stdout and stderr to it. This can be useful for debugging purposes.</p>");
        }
    }

    /**
     * The component is wrapped in its own panel so that the checkbox indent applies inside the
     * cell whatever constraints the caller passes.
     */
    protected JComponent wrapWithGap(JComponent component) {
        JPanel result = new JPanel(new MigLayout("insets 0", "[]"));
        result.add(component, "gapleft " + LayoutGaps.getCheckBoxIndent());
        return result;
    }

    /**
     * The console option is enabled only in GUI mode, and the working directory field follows its
     * checkbox.
     */
    protected void updateEnabledState() {
        allowConsoleCheckBox.setEnabled(getExecutableType() == ExecutableMode.GUI);
        workingDirField.setEnabled(workingDirCheckBox.isSelected());
    }

    /**
     * Writes straight into the config, not through saveSettings, so the change takes effect as
     * soon as the button is clicked.
     */
    private void setGuiMode() {
        getConfig().getExecutable().setRedirectStderr(true);
    }

    private void setConsoleMode() {
        ExecutableConfig exeConfig = getConfig().getExecutable();
        exeConfig.setRedirectStderr(false);
        exeConfig.setRedirectStdout(false);
    }

    /**
     * Service mode turns off the same redirects as console mode.
     */
    private void setServiceMode() {
        setConsoleMode();
    }
}
