/*
 * A launcher wizard page that edits how a launcher handles downloaded update installers at
 * startup: whether it runs them, in which execution mode, and the message for the progress dialog.
 * loadSettings copies the Launcher2 settings into the three controls and saveSettings writes them
 * back. The progress message field is enabled only for a GUI launcher with the startup box checked
 * and the unattended-with-progress mode selected. That enabled state also decides whether
 * validatePage requires a message. The state is recomputed on load, on refresh and whenever the
 * check box or mode combo changes.
 */
package com.install4j.associations;

import com.welneria.internal.gui.ValueComboBox;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.config.launcher.Launcher2;
import com.install4j.ide.steps.launchers.LauncherWizard;
import com.install4j.runtime.beans.applications.ExecutionMode;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AutoUpdateIntegrationStep extends AbstractConfigPage {
    /**
     * Page identifier passed to the superclass, built from the class name so it is unique among
     * pages.
     */
    private static final String pageName = AutoUpdateIntegrationStep.class.getName();

    private JCheckBox runAtStartupBox;
    private ValueComboBox<ExecutionMode> executionModeBox;
    private JTextField progressMessageField;

    public AutoUpdateIntegrationStep(LauncherWizard editor) {
        super(editor, pageName);
        initPage();
    }

    /**
     * Casts the owner to LauncherWizard; the constructor hands a LauncherWizard to the superclass
     * for this.
     */
    public LauncherWizard getWizard() {
        return (LauncherWizard) getOwner();
    }

    @Override
    protected String getTitle() {
        return "Auto-update integration";
    }

    @Override
    public void refreshState() {
        // Only GUI executables may run pending updates at startup, so any other executable mode
        // disables the check box.
        final boolean enabled = getConfig().getExecutable().getExecutableMode() == ExecutableMode.GUI;

        runAtStartupBox.setEnabled(enabled);
        // This must follow setEnabled above, because updateProgressFieldEnabled reads
        // runAtStartupBox.isEnabled().
        updateProgressFieldEnabled();
        super.refreshState();
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();

        final Launcher2 config = getLauncherConfig();
        // With no launcher config there is nothing to show, so the controls keep their current
        // values.
        if (config == null) {
            return;
        }

        runAtStartupBox.setSelected(config.isCheckUpdater());
        executionModeBox.setSelectedValue(config.getUpdateExecutionMode());
        progressMessageField.setText(config.getUnattendedUpdateTitle(false));

        // JCheckBox.setSelected fires no ActionEvent, so the listener from addListeners does not
        // run here; the enabled state is recomputed by hand.
        updateProgressFieldEnabled();
    }

    private Launcher2 getLauncherConfig() {
        return getWizard().getLauncherConfig();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        final Launcher2 config = getLauncherConfig();
        config.setCheckUpdater(runAtStartupBox.isSelected());
        config.setUpdateExecutionMode(executionModeBox.getSelectedValue());
        // Trimmed, so a message of only spaces is stored as an empty string.
        config.setUnattendedUpdateTitle(progressMessageField.getText().trim());
    }

    @Override
    public boolean validatePage() {
        // The message is required only when the progress field is enabled. Otherwise the page
        // passes whatever the field holds.
        return !progressMessageField.isEnabled() || checkNotEmpty(LauncherWizard.STEP_AUTO_UPDATE_INTEGRATION, progressMessageField, "Please enter the progress dialog message");
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        runAtStartupBox = new JCheckBox("Execute downloaded update installers at startup (GUI launchers only)");
        // Offers every ExecutionMode constant.
        executionModeBox = new ValueComboBox<ExecutionMode>(ExecutionMode.values());
        progressMessageField = new com.welneria.internal.gui.text.VariableTextField();
        progressMessageField.putClientProperty("showI18nVariables", Boolean.TRUE);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        // Either control changing can flip the progress field's enabled state, so both trigger the
        // same recomputation.
        executionModeBox.addSelectionListener(e -> updateProgressFieldEnabled());
        runAtStartupBox.addActionListener(e -> updateProgressFieldEnabled());
    }

    @Override
    protected JPanel createContentPanel() {
        final JPanel contentPanel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[][grow]"));

        contentPanel.add(new MultilineLabel("A background update downloader application can be configured on the <b>Installer->Screens &amp; Actions</b> step.<p>When an update installer was downloaded, it can be executed programatically through the install4j API by calling <tt>UpdateChecker.executeScheduledUpdate</tt>.</p>" +
                "<p>GUI launchers can process such pending updates automatically at startup.</p>"), "spanx, growx, wrap para");

        contentPanel.add(runAtStartupBox, "spanx");
        // Label and combo are indented and linked to the startup check box, marking them as
        // options of that box.
        contentPanel.add(GuiUtil.linkEnabled(new JLabel("Execution mode for the installer:"), runAtStartupBox), "gapleft" + LayoutGaps.getIndent());
        contentPanel.add(GuiUtil.linkEnabled(executionModeBox, runAtStartupBox));
        contentPanel.add(GuiUtil.linkEnabled(new JLabel("Message for progress dialog:"), progressMessageField), "gapleft" + LayoutGaps.getIndent());
        contentPanel.add(getWizard().createComponent(progressMessageField), "growx");

        return contentPanel;
    }

    private void updateProgressFieldEnabled() {
        // For example, a GUI launcher with the box checked and UNATTENDED_WITH_PROGRESS selected
        // enables the field. Choosing any other mode, unchecking the box or a non-GUI executable
        // disables it, and validatePage then skips the message check.
        progressMessageField.setEnabled(runAtStartupBox.isEnabled() && runAtStartupBox.isSelected() && executionModeBox.getSelectedValue() == ExecutionMode.UNATTENDED_WITH_PROGRESS);
    }

    @Override
    public ConfigEditor getEditor() {
        return getWizard();
    }
}
