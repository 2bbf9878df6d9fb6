/*
 * A wizard step that binds the installer type, the add-on target ID, the updates.xml URL and the
 * base URL settings to the project's media config, and hosts an auto-update options panel.
 * Components are created in createComponents, placed in two section panels in layoutComponents and
 * bound in loadConfiguration, so loading must come after creation. updateEnabled ties which fields
 * can be edited to the current choices. It runs on load and on every change of the type combo box
 * or the base URL check box. validateInput checks the add-on ID before handing over to the options
 * panel and the superclass.
 */
package com.install4j.gui.steps.installer;

import com.install4j.autoupdate.options.AutoUpdateOptionsPanel;
import com.install4j.config.InstallerGuiConfig;
import com.install4j.config.InstallerType;
import com.install4j.editor.binding.BoundTextField;
import com.install4j.editor.binding.UndoableCheckBox;
import com.install4j.editor.binding.UndoableEnumComboBox;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.components.DialogOwner;
import com.install4j.steps.WizardStep;

import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Step for the installer type (regular or add-on with its target application ID) and the URLs
 * that auto-update reads.
 */
public class InstallerOptionsStep extends WizardStep implements DialogOwner {
    public static final String TITLE = "Update Options";

    /**
     * Edits the media config's installer type; ADD_ON is the value that enables and requires the
     * target ID.
     */
    private UndoableEnumComboBox<InstallerType> installerTypeField;
    private BoundTextField addOnAppIdField;
    private BoundTextField descriptorUrlField;
    private UndoableCheckBox useBaseUrlCheckBox;
    private BoundTextField baseUrlField;
    private AutoUpdateOptionsPanel autoUpdateOptionsPanel;

    public InstallerOptionsStep(ProjectContext frame, boolean embedded) {
        super(frame, embedded);
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return "In this step, you choose whether a regular installer or an add-on installer is built and where installers look for updates.";
    }

    @Override
    public String getConceptId() {
        return "install4j.concepts.autoUpdate";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        ProjectContext frame = getFrame();
        installerTypeField = new UndoableEnumComboBox<>(InstallerType.values(), this, frame);
        addOnAppIdField = new BoundTextField(this, frame);
        descriptorUrlField = new BoundTextField(this, frame);
        useBaseUrlCheckBox = new UndoableCheckBox("Use a base URL for relative URLs in updates.xml", this, frame);
        baseUrlField = new BoundTextField(this, frame);
        autoUpdateOptionsPanel = new AutoUpdateOptionsPanel(false, this, this, this, frame, frame);
        // Both listeners only update which fields are enabled; values reach the config through the
        // bindings made in loadConfiguration.
        installerTypeField.addActionListener(e -> updateEnabled());
        useBaseUrlCheckBox.addActionListener(e -> updateEnabled());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        addTitle();
        JPanel typePanel = createSectionPanel("Installer type");
        typePanel.setLayout(new MigLayout("fillx", "[][grow][]"));
        // The combo box spans all three columns of the section layout, so the add-on ID row starts
        // on the line below it.
        typePanel.add(installerTypeField, "span 3, wrap");
        addTextField("Add-on target application ID", "", addOnAppIdField, typePanel, false, true,
                "The application ID of the installation that the add-on installer installs into.");
        add(typePanel);

        JPanel updatePanel = createSectionPanel("Auto-update options");
        updatePanel.setLayout(new MigLayout("fillx", "[][grow][]"));
        addTextField("URL for updates.xml", "", descriptorUrlField, updatePanel, false, true,
                "The URL from which installed applications download the update descriptor.");
        updatePanel.add(useBaseUrlCheckBox, "span 3, wrap");
        addTextField("Base URL", "", baseUrlField, updatePanel, false, true,
                "Relative URLs in updates.xml are resolved against this URL.");
        updatePanel.add(autoUpdateOptionsPanel, "span 3, growx, wrap");
        add(updatePanel);
    }

    @Override
    protected void loadConfiguration(boolean firstTimeInSession) {
        super.loadConfiguration(firstTimeInSession);
        InstallerGuiConfig config = getProjectConfig().getMedia();
        // Binding runs on every load with method references to the config just read, so the fields
        // always edit the media config of the current load.
        installerTypeField.bind(config::getInstallerType, config::setInstallerType);
        addOnAppIdField.bind(config::getAddOnAppId, config::setAddOnAppId);
        descriptorUrlField.bind(config::getAutoUpdateDescriptorUrl, config::setAutoUpdateDescriptorUrl);
        useBaseUrlCheckBox.bind(config::isUseAutoUpdateBaseUrl, config::setUseAutoUpdateBaseUrl);
        baseUrlField.bind(config::getAutoUpdateBaseUrl, config::setAutoUpdateBaseUrl);
        // The options panel receives the auto-update options object itself rather than a getter
        // and setter pair.
        autoUpdateOptionsPanel.setSettings(config.getAutoUpdateOptions());
        // This runs after binding, so enablement follows the loaded values rather than earlier
        // ones.
        updateEnabled();
    }

    @Override
    public boolean validateInput() {
        // The ID is required only for ADD_ON, and a value made only of spaces counts as empty. For
        // example, ADD_ON with ID "  " shows the error at that field and returns false.
        if (installerTypeField.getSelectedItem() == InstallerType.ADD_ON && addOnAppIdField.getText().trim().isEmpty()) {
            showError("Please enter the application ID of the installation that the add-on installer installs into.", addOnAppIdField);
            return false;
        }
        // Short-circuit order: the options panel is checked first, and the superclass check runs
        // only if that passes.
        return autoUpdateOptionsPanel.validateInput() && super.validateInput();
    }

    @Override
    public Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    private void updateEnabled() {
        // A disabled field keeps its text; only the type choice and the check box decide whether
        // it can be edited.
        addOnAppIdField.setEnabled(installerTypeField.getSelectedItem() == InstallerType.ADD_ON);
        baseUrlField.setEnabled(useBaseUrlCheckBox.isSelected());
    }
}
