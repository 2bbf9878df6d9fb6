/*
 * Edits the post-processing command that is run on each built executable, with a checkbox that
 * enables it and a flag stored as failOnPostProcessorError. Only the run checkbox drives state.
 * Its action events reach actionPerformed, which calls updateEnabledState to enable the command
 * field and the flag only while the box is checked; loadSettings calls the same method after
 * filling the widgets. isPageValid requires a non-empty trimmed command whenever the box is
 * selected. Values are read from and written to the frame's media set as an InstallerConfigBase,
 * and the public name constants are what setName assigns to the three widgets.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.text.VariableTextField;
import com.welneria.internal.text.HtmlUtil;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.report.TableWriter;
import com.install4j.codesigning.ui.AbstractCodeSigningStep;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;

import java.awt.event.ActionEvent;
import java.io.PrintWriter;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ExecutableProcessingPage extends OptionsPage {
    public static final String TITLE = "Executable processing";

    /**
     * Public component names, assigned with setName in createComponents.
     */
    public static final String RUN_CHECKBOX_NAME = "runPostProcessorCheckBox";

    public static final String COMMAND_FIELD_NAME = "postProcessorTextField";

    public static final String FAIL_CHECKBOX_NAME = "failOnPostProcessorErrorCheckBox";

    private static final String PAGE_ID = ExecutableProcessingPage.class.getName();

    private JCheckBox runCommandCheckBox;
    private JTextField commandField;
    private JCheckBox failOnErrorCheckBox;
    /**
     * Only used by getDescription; when true, the installer is left out of the text.
     */
    private boolean launchersOnly;

    public ExecutableProcessingPage(InstallerFrame ifw, boolean launchersOnly) {
        super(ifw, PAGE_ID);
        this.launchersOnly = launchersOnly;
        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only events from runCommandCheckBox are handled here. Every other source is passed to
        // the superclass, so its own handling stays in effect.
        if (e.getSource() == runCommandCheckBox) {
            updateEnabledState();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        InstallerConfigBase settings = getFrame().getMediaSet();

        runCommandCheckBox.setSelected(settings.isRunPostProcessor());
        commandField.setText(settings.getPostProcessor(false));
        failOnErrorCheckBox.setSelected(settings.isFailOnPostProcessorError());

        // setSelected fires no ActionEvent, so actionPerformed would not run. Without this call
        // the dependent controls would keep their old enabled state after loading.
        updateEnabledState();
    }

    @Override
    public void saveSettings() {
        InstallerConfigBase settings = getFrame().getMediaSet();

        settings.setRunPostProcessor(runCommandCheckBox.isSelected());
        // Stored trimmed, matching the trimmed emptiness check in isPageValid.
        settings.setPostProcessor(commandField.getText().trim());
        settings.setFailOnPostProcessorError(failOnErrorCheckBox.isSelected());
    }

    @Override
    public boolean isPageValid() {
        if (!super.isPageValid())
            return false;
        
        // The command is required only while the checkbox is selected. A blank command with the
        // box unchecked is accepted and saved as an empty string.
        if (runCommandCheckBox.isSelected()) {
            String command = commandField.getText().trim();
            
            if (command.isEmpty()) {
                // Activates this page by its id before reporting the error against commandField.
                activatePage(PAGE_ID);
                showValidationError("Please enter the command run for each executable", commandField);
                return false;
            }
        }
        
        return true;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        // With launchersOnly true this gives "Configure an executable processor for launchers";
        // with false, " and installer" is appended.
        return "Configure an executable processor for launchers" + (launchersOnly ? "" : " and installer");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        runCommandCheckBox = new JCheckBox("Run command for each executable: ");
        runCommandCheckBox.setName(RUN_CHECKBOX_NAME);

        commandField = new VariableTextField();
        commandField.setName(COMMAND_FIELD_NAME);
        commandField.putClientProperty("showInsertFilePath", true);
        commandField.putClientProperty("showInsertDirectoryPath", true);
        failOnErrorCheckBox = new JCheckBox("Fail if the command returns an error code");
        failOnErrorCheckBox.setName(FAIL_CHECKBOX_NAME);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // The page itself is the listener, so checkbox clicks reach the actionPerformed override
        // above.
        runCommandCheckBox.addActionListener(this);
    }

    /**
     * Only enables or disables the widgets. The field keeps its text and the flag keeps its value,
     * and both are still saved while disabled.
     */
    private void updateEnabledState() {
        boolean sel = runCommandCheckBox.isSelected();

        commandField.setEnabled(sel);
        failOnErrorCheckBox.setEnabled(sel);
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(new MultilineLabel("You can process executables to add any kind of modification like third-party licensing." +
                "<p>The post-processor will run before code signing.</p>"), "growx, wrap para");

        HelpUtil.addWithHelpDefault(runCommandCheckBox, panel,
                "The specified command is invoked for all executables:" +
                GuiUtil.htmlList("generated launchers", "the installer", "the uninstaller", "custom installer applications") +
                "<p>See the tool tip help next to the command line text field for a description of the variables that you can use in the command line.</p>" +
                "<p>Note that if multiple installers are built, this command will run concurrently multiple times. " +
                "You can set the compiler variable <tt>sys.ext.compressorThreads=1</tt> to prevent that from happening.</p>");

        // Uses the same indent as the hint label and the fail checkbox below, so all three line up
        // under the run checkbox.
        HelpUtil.addWithHelp(wrapField(commandField), "growx, gapleft " + indent,
                panel, AbstractCodeSigningStep.getCommandLineHelp("post-processed"));

        // The hint label is passed through GuiUtil.bindEnabled together with commandField before
        // it is added.
        panel.add(GuiUtil.bindEnabled(new MultilineLabel("Use <tt>$EXECUTABLE</tt> for the full path to the processed executable"), commandField),
                "gapleft " + indent);

        // "newline unrel" starts a new row with an unrelated-size gap above it.
        panel.add(failOnErrorCheckBox, "newline unrel, gapleft " + indent);

        return panel;
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase media) {
        // When running is off, the first cell shows the formatted false instead of the command, so
        // a leftover command string is not listed. The fail flag row is written in both cases.
        TableWriter.writeTable(writer, new String[][] {
                {"Run command for each executable", media.isRunPostProcessor() ? HtmlUtil.escape(media.getPostProcessor(false)) : TableWriter.formatBoolean(false)},
                {"Fail if command returns an error code", TableWriter.formatBoolean(media.isFailOnPostProcessorError())}
        });
    }
}
