/*
 * Edits the optional redirection of the application's stderr and stdout to files. Each stream has
 * an enable check box, a path field that accepts variables, and an overwrite/append choice.
 * loadSettings fills the controls from the executable configuration and then syncs the enabled
 * states, and saveSettings writes them back with trimmed paths. Toggling either check box reaches
 * actionPerformed through the listeners added in addListeners and re-runs updateEnabled, which
 * enables each stream's field and buttons only while its box is ticked. validatePage asks for a
 * file name only for a stream whose redirection is on.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.dsl.annotations.FileWriteMode;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

public class RedirectionPage extends AbstractConfigPage {
    private static final String PAGE_NAME = RedirectionPage.class.getName();
    /**
     * Width, in columns, of both path text fields.
     */
    private static final int FIELD_COLUMNS = 20;

    private JCheckBox stderrCheck;
    private JTextField stderrField;
    private EnumRadioGroup<FileWriteMode> stderrOptions;
    private JCheckBox stdoutCheck;
    private JTextField stdoutField;
    private EnumRadioGroup<FileWriteMode> stdoutOptions;

    public RedirectionPage(ConfigEditor editor) {
        super(editor, PAGE_NAME);
        initPage();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the two check boxes are handled here; events from any other source go to the base
        // page.
        if (e.getSource() == stderrCheck || e.getSource() == stdoutCheck) {
            updateEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public boolean validatePage() {
        String id = "redirection";
        // Each stream is checked only if its box is ticked, and && short-circuits. For example,
        // with both boxes ticked and both fields empty, only the stderr check runs and the stdout
        // check is never reached.
        return (!stderrCheck.isSelected() || checkNotEmpty(id, stderrField, "Please enter the redirection file name for stderr"))
                && (!stdoutCheck.isSelected() || checkNotEmpty(id, stdoutField, "Please enter the redirection file name for stdout"));
    }

    @Override
    public void reset() {
        // Reloads every control from the configuration before the base reset runs.
        loadSettings();
        super.reset();
    }

    @Override
    protected String getTitle() {
        return "Configure redirection";
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        ExecutableConfig executableConfig = getConfig().getExecutable();
        stderrCheck.setSelected(executableConfig.isRedirectStderr());
        stderrField.setText(executableConfig.getStderrFile(false));
        stderrOptions.setSelectedValue(executableConfig.getStderrMode());

        stdoutCheck.setSelected(executableConfig.isRedirectStdout());
        stdoutField.setText(executableConfig.getStdoutFile(false));
        stdoutOptions.setSelectedValue(executableConfig.getStdoutMode());

        // Runs after the check boxes are set, because setSelected fires no action event and the
        // field and button states would otherwise keep their old values.
        updateEnabled();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        ExecutableConfig executableConfig = getConfig().getExecutable();
        executableConfig.setRedirectStderr(stderrCheck.isSelected());
        // Trims the path before storing, so a field holding only spaces is saved as an empty
        // string.
        executableConfig.setStderrFile(stderrField.getText().trim());
        executableConfig.setStderrMode(stderrOptions.getSelectedValue());

        executableConfig.setRedirectStdout(stdoutCheck.isSelected());
        executableConfig.setStdoutFile(stdoutField.getText().trim());
        executableConfig.setStdoutMode(stdoutOptions.getSelectedValue());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        stderrCheck = new JCheckBox("Redirect stderr");
        stderrField = createPathField();
        stderrOptions = new EnumRadioGroup<>(FileWriteMode.values());

        stdoutCheck = new JCheckBox("Redirect stdout");
        stdoutField = createPathField();
        stdoutOptions = new EnumRadioGroup<>(FileWriteMode.values());
    }

    @NotNull
    private com.welneria.internal.gui.text.VariableTextField createPathField() {
        // Sets client property flags for installer runtime, launcher runtime and environment
        // variables to true and for i18n variables to false, before configureTextField runs.
        com.welneria.internal.gui.text.VariableTextField field = new com.welneria.internal.gui.text.VariableTextField(FIELD_COLUMNS);
        field.putClientProperty("showInstallerRuntimeVariables", Boolean.TRUE);
        field.putClientProperty("showLauncherRuntimeVariables", Boolean.TRUE);
        field.putClientProperty("showI18nVariables", Boolean.FALSE);
        field.putClientProperty("environmentVariables", Boolean.TRUE);
        GuiUtil.configureTextField(field);
        return field;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        stderrCheck.addActionListener(this);
        stdoutCheck.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        // Row gaps: a paragraph gap after the intro label and an unrelated gap between the stderr
        // and stdout rows.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[]unrel[]"));

        panel.add(new MultilineLabel("The output and error stream of your application can optionally be " +
                "redirected to separate files or to the same file."), "growx");

        panel.add(createRedirectRow(stderrCheck, stderrField, stderrOptions), "growx");
        panel.add(createRedirectRow(stdoutCheck, stdoutField, stdoutOptions), "growx");

        return panel;
    }

    protected void updateEnabled() {
        boolean stderrEnabled = stderrCheck.isSelected();
        stderrField.setEnabled(stderrEnabled);
        stderrOptions.setButtonsEnabled(stderrEnabled);
        boolean stdoutEnabled = stdoutCheck.isSelected();
        stdoutField.setEnabled(stdoutEnabled);
        stdoutOptions.setButtonsEnabled(stdoutEnabled);
    }

    private JPanel createRedirectRow(JCheckBox redirectCheck, JTextField fileField, EnumRadioGroup<FileWriteMode> fileOptions) {
        // Two columns: the check box spans the first row, and the label and path field share the
        // second row.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][]"));
        panel.add(redirectCheck, "spanx");

        panel.add(GuiUtil.linkTo(new JLabel("to file"), fileField), "gapleft " + LABEL_INDENT);

        HelpUtil.addWithHelp(getEditor().createComponent(fileField), panel,
                "The file name is interpreted <b>relative to the executable</b>." +
                        "<p>Enter <tt>/dev/null</tt> if you want to suppress output completely.</p>" +
                        "<p>Note that redirection files are <b>created lazily</b>. This means that if nothing is written to " +
                        "the redirected stream, the file will not be created or overwritten.</p>" +
                        "<p>If you want to write to a directory below the user home directory, you can start the path with ~.</p>");

        // newline and skip place both mode buttons under the path field, and split keeps them
        // together in one cell.
        panel.add(fileOptions.getButton(FileWriteMode.OVERWRITE), "newline, skip, split, spanx");
        panel.add(fileOptions.getButton(FileWriteMode.APPEND));

        return panel;
    }
}
