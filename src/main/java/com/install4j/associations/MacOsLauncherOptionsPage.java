/*
 * Edits macOS-specific launcher settings: bundle overrides (custom executable name, bundle
 * identifier, entitlements file, application category), a custom plist fragment and a list of file
 * associations. Each override pairs a check box with a text field. loadSettings and saveSettings
 * copy both the flag and the text between these controls and the launcher config, so a field's
 * text is kept even when its box is cleared. createComponents builds the controls and
 * createContentPanel stacks the three sections. onEnter retitles the plist label from the
 * executable mode each time the page is shown.
 */
package com.install4j.associations;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.FileChooserUtil;
import com.welneria.internal.gui.HelpUtil;
import com.welneria.internal.gui.text.VariableTextField;
import com.install4j.config.launcher.Launcher2;
import com.install4j.dsl.annotations.ExecutableMode;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.gui.ProjectContext;
import com.install4j.ide.gui.components.TextContentEditor;
import com.install4j.ide.steps.launchers.LauncherWizard;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MacOsLauncherOptionsPage extends AbstractConfigPage {
  private static final String CLASS_NAME = MacOsLauncherOptionsPage.class.getName();
  /**
   * Component names assigned through setName in createComponents, so these controls can be looked
   * up by name.
   */
  public static final String CUSTOM_BUNDLE_ID_CHECKBOX = "customBundleIdCheckBox";
  public static final String BUNDLE_ID_TEXT_FIELD = "bundleIdTextField";
  public static final String ENTITLEMENTS_CHECKBOX = "entitlementsCheckBox";
  public static final String ENTITLEMENTS_TEXT_FIELD = "entitlementsTextField";
  public static final String ADD_APPLICATION_CATEGORY_CHECKBOX = "addApplicationCategoryCheckBox";
  public static final String APPLICATION_CATEGORY_TEXT_FIELD = "applicationCategoryTextField";

  private JCheckBox customExecutableCheckBox;
  private JTextField executableNameField;
  private JCheckBox bundleIdCheckBox;
  private JTextField bundleIdField;
  private JCheckBox entitlementsCheckBox;
  private JTextField entitlementsField;
  private JCheckBox categoryCheckBox;
  private JTextField categoryField;
  private JButton chooseEntitlementsButton;

  private AssociationListPanel fileAssociationsPanel;

  /**
   * Edits the plist content object taken from the launcher config; saveSettings writes the text
   * back through saveTo.
   */
  private TextContentEditor plistFragmentEditor;

  /**
   * Its text is set in onEnter rather than createComponents, because it depends on the current
   * executable mode.
   */
  private JLabel plistLabel;

  public MacOsLauncherOptionsPage(LauncherWizard dialog) {
    super(dialog, CLASS_NAME);
    initPage();
  }

  @Override
  protected String getTitle() {
    return "Options for macOS launchers";
  }

  @Override
  public void onEnter() {
      // A service executable uses a launch daemon plist, so the label names that file instead of
      // Info.plist.
      boolean service = getConfig().getExecutable().getExecutableMode() == ExecutableMode.SERVICE;
      plistLabel.setText(service ? "Custom fragment for launcher daemon plist file:" : "Custom fragment for Info.plist file:");
      super.onEnter();
  }

  @Override
  public void loadSettings() {
    super.loadSettings();
    Launcher2 launcherConfig = getLauncherConfig();
    // With no launcher config, every control keeps its current contents.
    if (launcherConfig == null)
      return;

    customExecutableCheckBox.setSelected(launcherConfig.isUseCustomMacosExecutableName());
    executableNameField.setText(launcherConfig.getCustomMacosExecutableName(false));

    bundleIdCheckBox.setSelected(launcherConfig.isCustomMacBundleIdentifier());
    bundleIdField.setText(launcherConfig.getMacBundleIdentifier(false));

    entitlementsCheckBox.setSelected(launcherConfig.isAddMacEntitlements());
    entitlementsField.setText(launcherConfig.getMacEntitlementsFile(false));

    categoryCheckBox.setSelected(launcherConfig.isAddMacApplicationCategory());
    categoryField.setText(launcherConfig.getMacApplicationCategory(false));

    fileAssociationsPanel.setElements(launcherConfig.getMacAssociations());
    plistFragmentEditor.setContent(launcherConfig.getInfoPlistContent());
  }

  @Override
  public void saveSettings() {
    super.saveSettings();

    Launcher2 launcherConfig = getLauncherConfig();
    launcherConfig.setAddMacEntitlements(entitlementsCheckBox.isSelected());
    // Text is trimmed before it is stored, so " com.example.app " is saved as "com.example.app".
    // The text is saved even when its check box is cleared.
    launcherConfig.setMacEntitlementsFile(entitlementsField.getText().trim());
    launcherConfig.setAddMacApplicationCategory(categoryCheckBox.isSelected());
    launcherConfig.setMacApplicationCategory(categoryField.getText().trim());
    launcherConfig.setCustomMacBundleIdentifier(bundleIdCheckBox.isSelected());
    launcherConfig.setMacBundleIdentifier(bundleIdField.getText().trim());

    launcherConfig.setUseCustomMacosExecutableName(customExecutableCheckBox.isSelected());
    launcherConfig.setCustomMacosExecutableName(executableNameField.getText().trim());

    launcherConfig.setMacAssociations(fileAssociationsPanel.getElements());

    // saveTo writes the editor text into the content object obtained from the config, and the
    // wizard is marked changed only when it returns true.
    if (plistFragmentEditor.saveTo(launcherConfig.getInfoPlistContent())) {
      ((LauncherWizard)getEditor()).markChanged();
    }
  }

  @Override
  public boolean validatePage() {
    // Each text field is checked only when its check box is selected, and the && chain stops at
    // the first failing check. For example, a selected bundle-id box with an empty field ends
    // validation there, before the entitlements field is examined. Base validation runs only after
    // all three checks pass.
    return (!bundleIdCheckBox.isSelected() || checkNotEmpty(CLASS_NAME, bundleIdField, "Please enter the custom macOS bundle identifier")) &&
           (!entitlementsCheckBox.isSelected() || checkNotEmpty(CLASS_NAME, entitlementsField, "Please enter the macOS entitlements file")) &&
           (!categoryCheckBox.isSelected() || checkNotEmpty(CLASS_NAME, categoryField, "Please enter the macOS application category")) &&
           super.validatePage();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    customExecutableCheckBox = new JCheckBox("Custom executable name:");
    // Unlike the other fields, which are bound here, this field is tied to its check box later, in
    // createBundleOverridesPanel.
    executableNameField = new VariableTextField();
    executableNameField.putClientProperty("showI18nVariables", Boolean.TRUE);
    bundleIdCheckBox = new JCheckBox("Custom bundle identifier:");
    bundleIdCheckBox.setName(CUSTOM_BUNDLE_ID_CHECKBOX);
    bundleIdField = GuiUtil.bindEnabled(new VariableTextField(), bundleIdCheckBox);
    bundleIdField.setName(BUNDLE_ID_TEXT_FIELD);
    entitlementsCheckBox = new JCheckBox("Entitlements file:");
    entitlementsCheckBox.setName(ENTITLEMENTS_CHECKBOX);
    entitlementsField = GuiUtil.bindEnabled(new VariableTextField(), entitlementsCheckBox);
    entitlementsField.setName(ENTITLEMENTS_TEXT_FIELD);
    // The chooser button goes through bindEnabled with the same check box as the entitlements
    // field.
    chooseEntitlementsButton = GuiUtil.bindEnabled(FileChooserUtil.createChooseButton(), entitlementsCheckBox);
    categoryCheckBox = new JCheckBox("Application category:");
    categoryCheckBox.setName(ADD_APPLICATION_CATEGORY_CHECKBOX);
    categoryField = GuiUtil.bindEnabled(new VariableTextField(), categoryCheckBox);
    categoryField.setName(APPLICATION_CATEGORY_TEXT_FIELD);

    plistLabel = new JLabel();
    plistFragmentEditor = new TextContentEditor(getApplicationSettings(), null);

    fileAssociationsPanel = new AssociationListPanel(this);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    chooseEntitlementsButton.addActionListener(e -> chooseEntitlementsFile());
  }

  private void chooseEntitlementsFile() {
    // The dialog starts from the stored config file location. After a pick, the parent directory
    // is saved as the next starting point and the full path goes into the field. A null result
    // leaves the field unchanged.
    File selectedFile = FileChooserUtil.chooseFile(this, getConfigFile(), "Choose Entitlements File", null, null, null);
    if (selectedFile != null) {
      saveConfigFile(selectedFile.getParentFile());
      entitlementsField.setText(selectedFile.getPath());
    }
  }

  @Override
  protected JPanel createContentPanel() {
    // A single growing column; only the associations section takes extra vertical space, through
    // "grow, pushy".
    JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
    contentPanel.add(createBundleOverridesPanel(), "growx");
    contentPanel.add(createPlistPanel(), "growx");
    contentPanel.add(createFileAssociationsPanel(), "grow, pushy");
    return contentPanel;
  }

    private JPanel createBundleOverridesPanel() {
        // The second column grows, so the fields take the remaining width.
        final JPanel bundlePanel = createTitledPanel("Application Bundle Overrides", new MigLayout("insets 0, wrap", "[][grow]"));
        HelpUtil.addWithHelp(customExecutableCheckBox, bundlePanel, "The application bundle name to be used for macOS media files. Bundle names on macOS are shown in the Finder and are localizable. By default, the generated application bundle for a GUI application uses the \"Executable name\" property from the \"Executable info\" step of the launcher wizard which may be suitable for Windows and Linux, but too short for macOS" +
                "<p>For example, the executable name could be set to <tt>${i18n:myLauncherName(${compiler:sys.fullName})}</tt> where <tt>myLauncherName</tt> is an i18n message with value \"Launcher for {0}\".</p>" );
        // The executable name field gets its check-box binding here, at the point where the
        // editor's createComponent wraps it.
        bundlePanel.add(getEditor().createComponent(GuiUtil.bindEnabled(executableNameField, customExecutableCheckBox)), "growx");

        HelpUtil.addWithHelp(bundleIdCheckBox, bundlePanel, "This value will be written to the <tt>CFBundleIdentifier</tt> key of the <tt>Info.plist</tt> file." +
                "<p>This string must be a uniform type identifier (UTI) that contains only alphanumeric (A-Z, a-z, 0-9), hyphen (-), and period (.) characters.</p>" +
                "<p>Explicit control over this string can can be useful if you need to refer to the launcher from outside install4j. If no custom identifier is selected, install4j will generate" +
                " one based on the application ID and the launcher ID.</p>" );
        bundlePanel.add(getEditor().createComponent(bundleIdField), "growx");

        HelpUtil.addWithHelp(entitlementsCheckBox, bundlePanel, "For sandboxing a single bundle archive for the App Store or for certain capabilities such as iCloud storage or push notifications, an " +
                "<a href=\"https://developer.apple.com/documentation/bundleresources/entitlements\">entitlements file</a> specifies the required permissions." +
                "<p>For installers, an entitlements file is only effective if you select the \"Sign installed launchers\" check box on the " +
                "\"Installer Options\" step of the media wizard.</p>" );
        bundlePanel.add(FileChooserUtil.createChooserPanel(getEditor().createComponent(entitlementsField), chooseEntitlementsButton), "growx");

        HelpUtil.addWithHelp(categoryCheckBox, bundlePanel, "For deployment to the App Store, setting the application category is required.<p>" +
                " This will set the <tt>LSApplicationCategoryType</tt> key in the <tt>Info.plist</tt> file. " +
                "Possible values are listed <a href=\"https://developer.apple.com/documentation/bundleresources/information_property_list/lsapplicationcategorytype\">here</a>." +
                "</p>");
        bundlePanel.add(getEditor().createComponent(categoryField), "growx");
        return bundlePanel;
    }

  private JPanel createPlistPanel() {
    JPanel plistPanel = GuiUtil.createDescribedPanel("Customize Plist File", "On macOS, you might want to add additional elements to the <tt>Info.plist</tt> file of your application " +
            "bundle or the plist file of your launch daemon in order to customize its behavior in ways that are not directly supported by " +
            "install4j.");
    plistPanel.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
    // Label and editor share the two-column layout, with the editor in the growing column.
    plistPanel.add(plistLabel);
    plistPanel.add(plistFragmentEditor, "growx");
    return plistPanel;
  }

  private JPanel createFileAssociationsPanel() {
    final JPanel fileAssociationPanel = GuiUtil.createDescribedPanel("Compile-Time File Associations and URL handlers",
      "File associations and URL handlers are available for archives and installers on macOS " +
      "and must be configured for the launcher because they are implemented in the Info.plist file." +
      "<p> Actions of type \"Create a file association\" and \"Register a URL handler\" that are configured for " +
      "the installer on the \"Installer->Screens &amp; Actions\" step have no effect on macOS because the contents " +
      "of the Info.plist cannot be modified after code signing.</p>");
    // A single growing cell, so the association list fills the section.
    fileAssociationPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[grow]"));
    fileAssociationPanel.add(fileAssociationsPanel, "grow");
    return fileAssociationPanel;
  }

  protected ProjectContext getApplicationSettings() {
    // Called from createComponents to hand the plist editor the wizard's project context.
    return ((LauncherWizard)getEditor()).getProject();
  }

  private Launcher2 getLauncherConfig() {
    // Casts the editor to LauncherWizard on every call, so this page must be hosted by a
    // LauncherWizard.
    return ((LauncherWizard)getEditor()).getLauncherConfig();
  }

}
