/*
 * Adds a product version field and a company name field to the version info settings that the base
 * panel handles. The product version row is added through addExtraRows and the company name row
 * through addFooterRows. Both fields follow the base enable state in updateFieldStates.
 * loadSettings and saveSettings copy them to and from the executable's VersionInfo, and
 * validatePage checks them only while version info is enabled.
 */
package com.install4j.gui.launcher;

import com.welneria.internal.gui.GuiUtil;
import com.install4j.b.b.classpath.VersionInfo;
import com.install4j.editor.ConfigEditor;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class VersionInfoPage extends VersionInfoConfigPanel {
    private static final String PAGE_NAME = VersionInfoPage.class.getName();
    private static final String VERSION_HELP = "Both product version and file version must consist of 4 numbers separated by spaces, commas or dots. " +
            "If you leave the file version empty, it will be the same as the product version. " +
            "The product version can be overridden with the -r flag.\n";

    private JTextField productVersionField;
    private JTextField companyNameField;

    public VersionInfoPage(ConfigEditor editor) {
        super(editor, PAGE_NAME);
        initPage();
    }

    @Override
    public boolean validatePage() {
        String category = "versionInfo";
        // With version info off the page is valid at once. Otherwise the three checks run in order
        // and stop at the first failure; for example, an empty company name skips the version
        // format check.
        return !isVersionInfoEnabled() || (checkNotEmpty(category, productVersionField, "Please enter the product version")
                && checkNotEmpty(category, companyNameField, "Please enter the company name")
                && validateVersion(productVersionField, "product version"));
    }

    @Override
    protected String getTitle() {
        return "Configure version info resource";
    }

    @Override
    protected String getFileVersionHint() {
        return VERSION_HELP;
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        VersionInfo versionInfo = getConfig().getExecutable().getVersionInfo();
        productVersionField.setText(versionInfo.getProductVersion(false));
        companyNameField.setText(versionInfo.getCompanyName(false));
        super.loadSettings();
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        VersionInfo versionInfo = getConfig().getExecutable().getVersionInfo();
        // Only the product version is trimmed before storing; the company name is stored exactly
        // as typed.
        versionInfo.setProductVersion(productVersionField.getText().trim());
        versionInfo.setCompanyName(companyNameField.getText());
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        productVersionField = new com.welneria.internal.gui.text.VariableTextField(20);
        GuiUtil.configureTextField(productVersionField);
        companyNameField = new com.welneria.internal.gui.text.VariableTextField(" ");
    }

    @Override
    protected void addExtraRows(JPanel panel) {
        addFieldRow(productVersionField, "Product version:", panel, "");
    }

    @Override
    protected void addFooterRows(JPanel panel) {
        addFieldRow(companyNameField, "Company name:", panel, "");
    }

    @Override
    protected void updateFieldStates() {
        super.updateFieldStates();
        // Runs after the base update, so both fields end up matching isVersionInfoEnabled.
        boolean enabled = isVersionInfoEnabled();
        productVersionField.setEnabled(enabled);
        companyNameField.setEnabled(enabled);
    }
}
