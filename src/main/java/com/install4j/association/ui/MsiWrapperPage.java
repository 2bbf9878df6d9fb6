/*
 * Edits whether an MSI wrapper is built around the installer, plus its installation scope and how
 * its product ID is chosen, all stored on a WindowsInstallerMedia. createComponents wires the
 * dependencies once. Both radio groups are linked to the create checkbox through setEnabledBy, and
 * the text field is bound to the CUSTOM product-id button. pageActivated hides the SELECTABLE
 * scope button unless it is the current selection. writeSummary lists scope and product ID only
 * when the wrapper is enabled.
 */
package com.install4j.association.ui;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.LayoutGaps;
import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.EnumRadioGroup;
import com.welneria.internal.gui.text.VariableTextField;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.MsiProductIdType;
import com.install4j.config.media.WindowsInstallerMedia;
import com.install4j.runtime.installer.config.MsiScope;
import com.install4j.report.TableWriter;
import com.install4j.gui.steps.media.InstallerFrame;
import com.install4j.gui.steps.media.OptionsPage;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MsiWrapperPage extends OptionsPage {
    public static final String TITLE = "MSI wrapper";

    public static final String CREATE_MSI_CHECKBOX_NAME = "createMsiWrapperCheckBox";

    public static final String PRODUCT_ID_FIELD_NAME = "customProductIdTextField";

    private static final String PAGE_ID = MsiWrapperPage.class.getName();

    private JCheckBox createMsiCheckBox;

    /**
     * Each radio group is built from the enum's values(), giving one button per constant.
     */
    private EnumRadioGroup<MsiScope> scopeSelector;

    private EnumRadioGroup<MsiProductIdType> productIdSelector;

    private JTextField productIdField;

    public MsiWrapperPage(InstallerFrame ifw) {
        super(ifw, PAGE_ID);
        init();
    }

    @Override
    public void loadSettings() {
        super.loadSettings();

        WindowsInstallerMedia settings = getMsiSettings();
        createMsiCheckBox.setSelected(settings.isMsi());
        scopeSelector.setSelectedValue(settings.getMsiScope());
        productIdSelector.setSelectedValue(settings.getMsiProductIdType());
        // The custom id is loaded whatever product-id type is selected, so switching to CUSTOM
        // shows the earlier value.
        productIdField.setText(settings.getMsiCustomProductId(false));
    }

    private WindowsInstallerMedia getMsiSettings() {
        return (WindowsInstallerMedia) getFrame().getMediaSet();
    }

    @Override
    public void saveSettings() {
        // Unlike loadSettings, this does not call the superclass method first.
        WindowsInstallerMedia settings = getMsiSettings();
        settings.setMsi(createMsiCheckBox.isSelected());
        settings.setMsiScope(scopeSelector.getSelectedValue());
        settings.setMsiProductIdType(productIdSelector.getSelectedValue());
        // Saved trimmed, whatever product-id type is selected.
        settings.setMsiCustomProductId(productIdField.getText().trim());
    }

    @Override
    public void pageActivated() {
        super.pageActivated();

        // the selectable scope is only offered while it is the selected one
        scopeSelector.getButton(MsiScope.SELECTABLE).setVisible(scopeSelector.isSelected(MsiScope.SELECTABLE));
    }

    @Override
    public boolean isPageValid() {
        if (!super.isPageValid())
            return false;

        // The product-id field check is delegated to checkTextField with this page's id and
        // message; a false result ends validation.
        if (!checkTextField(PAGE_ID, productIdField, "Please enter the custom product ID"))
            return false;

        return true;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected String getDescription() {
        return "Configure an MSI wrapper for the installer";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        createMsiCheckBox = new JCheckBox("Create an MSI wrapper");
        createMsiCheckBox.setName(CREATE_MSI_CHECKBOX_NAME);

        scopeSelector = new EnumRadioGroup<>(MsiScope.values());
        scopeSelector.setEnabledBy(createMsiCheckBox);

        productIdSelector = new EnumRadioGroup<>(MsiProductIdType.values());
        productIdSelector.setEnabledBy(createMsiCheckBox);

        productIdField = new VariableTextField();
        productIdField.setName(PRODUCT_ID_FIELD_NAME);

        // The field's enabled state is tied to the CUSTOM button, not directly to the create
        // checkbox.
        GuiUtil.bindEnabled(productIdField, productIdSelector.getButton(MsiProductIdType.CUSTOM));
    }

    @Override
    protected JPanel createPanel() {
        // "hidemode 3" takes invisible components and their gaps out of the layout, so hiding the
        // SELECTABLE button in pageActivated leaves no empty slot.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap, hidemode 3", "[][grow]"));

        panel.add(new MultilineLabel("You can optionally generate an MSI wrapper instead of a regular executable. " +
                "This should only be done if the MSI is strictly required, otherwise the executable is the better option." +
                " See the help on <a href=\"install4j.concepts.mediaFiles\">media files</a> for more information."),
                "spanx, growx, wrap para");

        panel.add(createMsiCheckBox, "spanx, wrap unrel");

        // Both row labels are indented by LayoutGaps.getIndent, so they sit under the create
        // checkbox.
        panel.add(new JLabel("Installation scope:"), "gapleft " + LayoutGaps.getIndent());
        scopeSelector.addTo(panel, "", "skip");

        panel.add(new JLabel("MSI product ID:"), "newline para, gapleft " + LayoutGaps.getIndent());
        productIdSelector.addTo(panel, "", "skip");
        // "skip" leaves the label column empty, so the field sits under the radio buttons with the
        // checkbox indent.
        panel.add(wrapField(productIdField), "skip, growx, gapleft " + LayoutGaps.getCheckBoxIndent());

        return panel;
    }

    @Override
    public void writeSummary(PrintWriter writer, InstallerConfigBase media) {
        WindowsInstallerMedia msiMedia = (WindowsInstallerMedia) media;
        List<String[]> rows = new ArrayList<>();

        boolean msi = msiMedia.isMsi();
        rows.add(new String[]{"Create MSI wrapper", TableWriter.formatBoolean(msi)});
        // Scope and product-id rows are added only when msi is true; otherwise the table has the
        // single "Create MSI wrapper" row.
        if (msi) {
            rows.add(new String[]{"MSI installation scope", msiMedia.getMsiScope().toString()});

            MsiProductIdType msiProductIdType = msiMedia.getMsiProductIdType();
            // With type CUSTOM the cell shows the stored custom id; with any other type it shows
            // that constant's toString.
            rows.add(new String[]{"MSI product ID", msiProductIdType == MsiProductIdType.CUSTOM ? msiMedia.getMsiCustomProductId(false) : msiProductIdType.toString()});
        }
        TableWriter.writeTable(writer, rows);
    }
}
