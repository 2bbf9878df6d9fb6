/*
 * A launcher wizard page that configures the VM options file generated next to a launcher. It
 * covers the mode, the literal content, the overwrite mode and the Unix file mode. A radio group
 * selects the mode: CONTENT enables the text area, and NONE disables the file property controls
 * too. Changing the mode goes through actionPerformed to updateEnabledState. loadSettings and
 * saveSettings use the launcher's VmOptionsFile and skip all work when no launcher config exists.
 * validatePage requires content in CONTENT mode and a valid Unix mode in every mode.
 */
package com.install4j.associations;

import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.ScrollPane;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.config.launcher.Launcher2;
import com.install4j.config.launcher.VmOptionsFile;
import com.install4j.config.launcher.VmOptionsFileMode;
import com.install4j.c.d.b.variablechooser.TextVariableChooser;
import com.install4j.files.steps.FileOptionsStep;
import com.install4j.gui.steps.fields.FileModeTarget;
import com.install4j.gui.steps.files.distribution.OverwriteModeDropDown;
import com.install4j.ide.gui.components.UnixModeField;
import com.install4j.ide.steps.launchers.LauncherWizard;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class VmOptionsFileStep extends AbstractConfigPage {

    private static final String pageName = VmOptionsFileStep.class.getName();

    private EnumRadioGroup<VmOptionsFileMode> vmOptionsModeBox;
    private JTextArea vmOptionsArea;
    private ScrollPane vmOptionsEditor;
    private OverwriteModeDropDown overwriteModeBox;
    private UnixModeField unixModeBox;

    public VmOptionsFileStep(LauncherWizard editor) {
        super(editor, pageName);
        initPage();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object source = e.getSource();

        // Events from any radio button of the mode group recompute which controls are enabled;
        // other events go to the superclass.
        if (vmOptionsModeBox.contains(source)) {
            updateEnabledState();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected String getTitle() {
        return "Generate file for user-editable VM parameters";
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        final VmOptionsFile config = getVmOptionsFile();
        if (config != null) {
            vmOptionsModeBox.setSelectedValue(config.getMode());
            vmOptionsArea.setText(config.getContent(false));
            // The drop-down is given a getter on the loaded config instead of a fixed value.
            overwriteModeBox.setValueGetter(config::getOverwriteMode, null);
            unixModeBox.setMode(config.getFileMode());
            // Deferred to the event queue so it runs after setText; an empty Rectangle at the
            // origin scrolls the area back to its first line.
            SwingUtilities.invokeLater(() -> vmOptionsArea.scrollRectToVisible(new Rectangle()));
            // Called directly so the enabled state matches the loaded mode without waiting for a
            // radio event.
            updateEnabledState();
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        final VmOptionsFile config = getVmOptionsFile();
        if (config != null) {
            config.setMode(vmOptionsModeBox.getSelectedValue());
            // Content is trimmed, so leading and trailing blank lines are not saved.
            config.setContent(vmOptionsArea.getText().trim());
            config.setOverwriteMode(overwriteModeBox.getSelectedValue());
            config.setFileMode(unixModeBox.getMode());
        }
    }

    @Override
    public boolean validatePage() {
        if (vmOptionsModeBox.isSelected(VmOptionsFileMode.CONTENT)) {
            // Text is required only in CONTENT mode; in other modes whatever the area holds is
            // allowed.
            if (!checkNotEmpty(LauncherWizard.STEP_VM_OPTIONS_FILE, vmOptionsArea, "Please enter the content of the vmoptions file")) {
                return false;
            }
        }

        // The Unix mode is checked in every mode, even NONE, where the field is disabled.
        if (!unixModeBox.isInputValid()) {
            // When validation runs while the page is hidden, the page is shown first so the marked
            // field is visible.
            if (!isShowing()) {
                getEditor().showPage(LauncherWizard.STEP_VM_OPTIONS_FILE);
            }
            unixModeBox.markInvalid();
            return false;
        }
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        vmOptionsModeBox = new EnumRadioGroup<VmOptionsFileMode>(VmOptionsFileMode.values());
        vmOptionsArea = new JTextArea();
        // Client properties on the area set which variable groups apply to it: launcher runtime
        // variables on, installer runtime and i18n variables off.
        vmOptionsArea.putClientProperty("showInstallerRuntimeVariables", Boolean.FALSE);
        vmOptionsArea.putClientProperty("showLauncherRuntimeVariables", Boolean.TRUE);
        vmOptionsArea.putClientProperty("showI18nVariables", Boolean.FALSE);
        vmOptionsEditor = new ScrollPane(vmOptionsArea);
        // The overwrite drop-down is built with the project of the owning wizard.
        overwriteModeBox = new OverwriteModeDropDown(null, ((LauncherWizard) getOwner()).getProject());
        unixModeBox = new UnixModeField(FileModeTarget.FILE);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        vmOptionsModeBox.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        // Row constraints follow the add order: the intro label, the radio rows, the growing
        // editor, the chooser row, then the overwrite and Unix mode rows after an unrelated gap.
        final JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][][][grow][]unrel[][]"));

        contentPanel.add(new MultilineLabel("A VM options file is placed next to the launcher with the same file name and a <tt>.vmoptions</tt> extension. "
                + "It contains <b>one VM parameter per line</b> for the launcher. If a VM options file is found in the distribution tree, it takes precedence over the generated file." +
                "<p>See the <a href=\"install4j.concepts.vmParameters\">help topic on VM parameters</a> for more information and special handling on macOS.</p>").enableHyperlinks(), "spanx, growx");

        vmOptionsModeBox.addTo(contentPanel, "spanx", "spanx");
        final String indentConstraint = "gapleft " + LABEL_INDENT;

        contentPanel.add(vmOptionsEditor, "spanx, grow, " + indentConstraint);

        // The variable chooser is linked to the text area, so it follows the area, which is
        // enabled only in CONTENT mode.
        contentPanel.add(GuiUtil.linkEnabled(new TextVariableChooser(vmOptionsArea, ((LauncherWizard) getEditor()).getProject()), vmOptionsArea), "spanx, alignx right, " + indentConstraint);

        contentPanel.add(GuiUtil.linkEnabled(new JLabel("Overwrite mode:"), overwriteModeBox), indentConstraint);
        HelpUtil.addWithHelpWidth(overwriteModeBox, "growx", contentPanel, FileOptionsStep.OVERWRITE_HELP, 500);

        contentPanel.add(GuiUtil.linkEnabled(new JLabel("Unix file mode:"), unixModeBox), indentConstraint);
        contentPanel.add(unixModeBox, "growx");

        return contentPanel;
    }

    /**
     * For example, NONE disables all three controls and CONTENT enables all three. Any other mode
     * enables only the overwrite and Unix mode controls and leaves the area disabled.
     */
    private void updateEnabledState() {
        vmOptionsArea.setEnabled(vmOptionsModeBox.isSelected(VmOptionsFileMode.CONTENT));
        final boolean fileProperties = !vmOptionsModeBox.isSelected(VmOptionsFileMode.NONE);
        overwriteModeBox.setEnabled(fileProperties);
        unixModeBox.setEnabled(fileProperties);
    }

    /**
     * Returns null when the wizard has no launcher config, which makes loadSettings and
     * saveSettings do nothing.
     */
    private VmOptionsFile getVmOptionsFile() {
        Launcher2 launcher2 = ((LauncherWizard) getOwner()).getLauncherConfig();
        if (launcher2 != null) {
            return launcher2.getVmOptionsFile();
        }
        return null;
    }
}
