/*
 * Edits the executable's Windows version info resource: loadSettings copies the stored VersionInfo
 * into one check box and four text fields, and saveSettings writes them back. The check box drives
 * field enablement through actionPerformed and updateFieldStates, and validatePage checks the
 * fields only while it is selected. createContentPanel lays out an intro label, the check box,
 * subclass rows, the four field rows and subclass footer rows, in that order. createComponents has
 * to run before loading, saving or layout, because all of them read the fields it sets.
 * refreshState throws away unsaved edits by reloading from the config.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.annotations.Html;
import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.text.VariableTextField;
import com.install4j.launcher.AbstractLauncher;
import com.install4j.launcher.AlertDialogs;
import com.install4j.b.b.classpath.VersionInfo;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.editor.ConfigEditor;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Page for the Windows version info resource. Subclasses add rows before the fields and footer
 * rows after them, and supply the file version hint.
 */
public abstract class VersionInfoConfigPanel extends AbstractConfigPage {

    /**
     * Protected so subclasses can size their own fields the same way. A nonzero column count also
     * keeps addFieldRow from stretching the field.
     */
    protected static final int DEFAULT_COLUMNS = 20;
    private JCheckBox generateVersionInfoCheckBox;

    private JTextField fileVersionField;

    private JTextField internalNameField;

    private JTextField fileDescriptionField;

    private JTextField legalCopyrightField;

    public VersionInfoConfigPanel(ConfigEditor editor, String className) {
        super(editor, className);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The generate check box is the only component this class registers in addListeners. Every
        // other source goes to the base page's handler.
        if (event.getSource() == generateVersionInfoCheckBox) {
            updateFieldStates();
        } else {
            super.actionPerformed(event);
        }
    }

    @Override
    public boolean validatePage() {
        // This category string goes to each checkNotEmpty call below. validateVersion does not
        // take it.
        String category = "redirection";
        // Nothing is checked unless generation is enabled. Checks stop at the first failure, and
        // the version is checked last.
        return !isVersionInfoEnabled()
                || (checkNotEmpty(category, internalNameField, "Please enter the internal name")
                && checkNotEmpty(category, fileDescriptionField, "Please enter the file description")
                && checkNotEmpty(category, legalCopyrightField, "Please enter the legal copyright")
                && validateVersion(fileVersionField, "product version"));
    }

    @Override
    public void refreshState() {
        // Settings are reloaded from the config before the base refresh, so field contents not yet
        // saved are replaced.
        loadSettings();
        super.refreshState();
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        VersionInfo versionInfo = getConfig().getExecutable().getVersionInfo();
        generateVersionInfoCheckBox.setSelected(versionInfo.isIncluded());
        fileVersionField.setText(versionInfo.getFileVersion(false));
        internalNameField.setText(versionInfo.getInternalName(false));
        fileDescriptionField.setText(versionInfo.getFileDescription(false));
        legalCopyrightField.setText(versionInfo.getLegalCopyright(false));
        // This call is needed here because setSelected from code fires no ActionEvent, so
        // actionPerformed would not refresh the fields after a load.
        updateFieldStates();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        VersionInfo versionInfo = getConfig().getExecutable().getVersionInfo();

        // Values are saved even while the fields are disabled, so turning generation off keeps the
        // typed texts in the config.
        versionInfo.setIncluded(generateVersionInfoCheckBox.isSelected());
        // Only the file version is stored trimmed. The other texts are stored exactly as typed.
        versionInfo.setFileVersion(fileVersionField.getText().trim());
        versionInfo.setInternalName(internalNameField.getText());
        versionInfo.setFileDescription(fileDescriptionField.getText());
        versionInfo.setLegalCopyright(legalCopyrightField.getText());
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        generateVersionInfoCheckBox = new JCheckBox("Generate version info resource");

        // Overridable factory. Only the file version and internal name fields get a fixed width of
        // 20 columns.
        fileVersionField = createFileVersionField();
        GuiUtil.configureTextField(fileVersionField);

        internalNameField = wrapField(new VariableTextField(" ", DEFAULT_COLUMNS));
        GuiUtil.configureTextField(internalNameField);

        // No column count is given, so getColumns returns 0 and addFieldRow lets this field grow.
        fileDescriptionField = wrapField(new VariableTextField(" "));

        legalCopyrightField = wrapField(new VariableTextField(" "));
    }

    @NotNull
    protected VariableTextField createFileVersionField() {
        // Subclasses can return a differently configured field. If it has a column count, it keeps
        // a fixed width in addFieldRow.
        return new VariableTextField(" ", DEFAULT_COLUMNS);
    }

    /**
     * Hook for subclasses. The base returns the field unchanged.
     */
    protected JTextField wrapField(JTextField field) {
        // Every field except the file version passes through this hook, so an override can swap in
        // its own component for them.
        return field;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        generateVersionInfoCheckBox.addActionListener(this);
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
        panel.add(new MultilineLabel(
                AbstractLauncher.getInstance().getAppName() + " can generate a version info resource for Windows " +
                        "executables. This information is displayed, for example, as a tab in the Windows explorer " +
                        "property dialog."
        ), "spanx, growx");
        panel.add(generateVersionInfoCheckBox, "newline para, spanx");

        // Subclass rows go between the check box and the field rows. Footer rows go after the last
        // field.
        addExtraRows(panel);

        addFieldRow(fileVersionField, "File version:", panel, getFileVersionHint());
        addFieldRow(internalNameField, "Internal name:", panel, null);
        addFieldRow(fileDescriptionField, "File description:", panel, null);
        addFieldRow(legalCopyrightField, "Legal copyright:", panel, null);

        addFooterRows(panel);

        return panel;
    }

    protected abstract String getFileVersionHint();

    protected void addExtraRows(JPanel panel) {
    }

    protected void addFooterRows(JPanel panel) {
    }

    /**
     * This reads the live check box, not the config, so validation follows a toggle that has not
     * been saved yet.
     */
    protected boolean isVersionInfoEnabled() {
        return generateVersionInfoCheckBox.isSelected();
    }

    /**
     * Only the fields are toggled here. Their labels follow through enableWith in addFieldRow.
     */
    protected void updateFieldStates() {
        boolean enabled = generateVersionInfoCheckBox.isSelected();
        fileVersionField.setEnabled(enabled);
        internalNameField.setEnabled(enabled);
        fileDescriptionField.setEnabled(enabled);
        legalCopyrightField.setEnabled(enabled);
    }

    protected boolean validateVersion(JTextField versionField, String fieldName) {
        // The fully qualified name is needed because VersionInfo already refers to the imported
        // config class. The trimmed text is checked, so surrounding spaces never fail validation.
        if (!com.install4j.resource.VersionInfo.isValidVersion(versionField.getText().trim())) {
            AlertDialogs.showInfo(getWindow(), "Invalid version",
                    "The " + fieldName + " is invalid. It must be composed of a maximum of 4 numbers,\nseparated by spaces, commas or dots.", 2);
            // Focus moves to the rejected field so the user can correct it right after closing the
            // dialog.
            versionField.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    protected void addFieldRow(JTextField field, String label, JPanel panel, @Nullable @Html String tooltip) {
        // The label is tied to the field's enabled state, so updateFieldStates only needs to
        // toggle the fields.
        panel.add(GuiUtil.enableWith(new JLabel(label), field), "gapleft " + LABEL_INDENT);

        String constraint;
        // Fields with a column count keep their preferred width, and only zero-column fields
        // stretch. For example, file version (20 columns) stays fixed while the file description
        // grows.
        if (field.getColumns() == 0) {
            constraint = "growx";
        } else {
            constraint = "";
        }

        // The component returned by the editor is what gets added to the panel, not the bare
        // field. The growth constraint applies to that component.
        JComponent positionedField = getEditor().createComponent(field);

        // In createContentPanel only the file version row passes a hint, from getFileVersionHint.
        // The other three rows pass null and get no help attached.
        if (tooltip != null) {
            HelpUtil.addWithHelp(positionedField, constraint, panel, tooltip);
        } else {
            panel.add(positionedField, constraint);
        }
    }
}
