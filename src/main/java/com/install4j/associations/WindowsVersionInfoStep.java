/*
 * A launcher wizard page for the Windows version info resource. It adds a product name field to
 * the version info panel and lets version fields hold a ${...} variable reference, which skips
 * format checking. loadSettings and saveSettings move the product name between its field and the
 * executable's VersionInfo after the superclass handles its own fields. The product name field is
 * enabled together with the rest of the version info.
 */
package com.install4j.associations;

import com.install4j.variables.HintTextField;
import com.install4j.gui.launcher.VersionInfoConfigPanel;
import com.install4j.b.b.classpath.VersionInfo;
import com.install4j.ide.steps.launchers.LauncherWizard;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public class WindowsVersionInfoStep extends VersionInfoConfigPanel {
    private final static String pageName = WindowsVersionInfoStep.class.getName();
    /**
     * Shown for the file version field; it states the four-number format the superclass validates.
     */
    private static final String fileVersionHint = "The file version must consist of 4 numbers separated by spaces, commas or dots. " +
            "If you leave the file version empty, it will be the same as the application version.\n";

    private JTextField productNameField;

    public WindowsVersionInfoStep(LauncherWizard launcherWizard) {
        super(launcherWizard, pageName);
        initPage();
    }

    @Override
    protected String getTitle() {
        return "Configure Windows version info resource";
    }

    @Override
    protected String getFileVersionHint() {
        return fileVersionHint;
    }

    @Override
    protected boolean validateVersion(JTextField field, String displayName) {
        // For example, "${a}" is accepted as is, while "1.2.3" goes to the superclass's format
        // check.
        final String trimmed = field.getText().trim();
        // a variable reference is accepted without checking the version format
        if (trimmed.startsWith("${") && trimmed.endsWith("}")) {
            return true;
        }
        return super.validateVersion(field, displayName);
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();

        // Read from the executable of the page config, not from the wizard's launcher config.
        final VersionInfo info = getConfig().getExecutable().getVersionInfo();
        productNameField.setText(info.getProductName(false));
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();

        // Stored trimmed; an empty value means the application's full name is used, as the help
        // text says.
        getConfig().getExecutable().getVersionInfo().setProductName(productNameField.getText().trim());
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        // Passing the field through wrapField gives it the i18n variables client property.
        productNameField = wrapField(new HintTextField("[Default application name]"));
    }

    @NotNull
    @Override
    protected com.welneria.internal.gui.text.VariableTextField createFileVersionField() {
        return new HintTextField("[Default version]", 20);
    }

    @Override
    protected void addExtraRows(JPanel p) {
        addFieldRow(productNameField, "Product name: ", p, "If you leave this field empty, it will be the same as the full name of the application.");
    }

    @Override
    protected void updateFieldStates() {
        super.updateFieldStates();
        // The product name follows the version info enabled flag, so it is editable only when the
        // resource is enabled.
        boolean enable = isVersionInfoEnabled();

        productNameField.setEnabled(enable);
    }

    @Override
    protected JTextField wrapField(JTextField textField) {
        // Sets the property on the field itself and returns the same field instance, so callers
        // keep their reference.
        textField.putClientProperty("showI18nVariables", Boolean.TRUE);
        return textField;
    }
}
