/*
 * Lets the user keep the launcher's standard menu name, give it a custom name, or exclude it from
 * menu integration, using three grouped radio buttons and one text field. loadSettings picks the
 * selected button from the launcher config's exclude flag and menu name, and saveSettings writes
 * them back. Every radio click calls updateFieldState, so the name field is enabled only for the
 * custom option.
 */
package com.install4j.associations;

import com.welneria.internal.gui.MultilineLabel;
import com.welneria.internal.gui.text.VariableTextField;
import com.install4j.config.launcher.Launcher2;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.ide.steps.launchers.LauncherWizard;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class MenuIntegrationPage extends AbstractConfigPage {
  private static final String CLASS_NAME = MenuIntegrationPage.class.getName();

  private JRadioButton standardNameButton;
  private JRadioButton customNameButton;
  private JRadioButton excludeButton;
  private ButtonGroup buttonGroup;
  private JTextField customNameField;

  public MenuIntegrationPage(LauncherWizard dialog) {
    super(dialog, CLASS_NAME);
    initPage();
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    Object src = event.getSource();
    if (src == standardNameButton || src == customNameButton || src == excludeButton) {
      updateFieldState();
    } else {
      super.actionPerformed(event);
    }
  }

  @Override
  protected String getTitle() {
    return "Customize menu integration";
  }

  @Override
  protected void loadSettings() {
    super.loadSettings();
    Launcher2 launcherConfig = ((LauncherWizard)getEditor()).getLauncherConfig();
    if (launcherConfig == null)
      return;

    String customName = launcherConfig.getMenuName(false);
    boolean excluded = launcherConfig.isExcludeFromMenu();

    // The field is filled before a button is chosen, because the custom option is detected by
    // testing the field's text rather than the raw value.
    customNameField.setText(customName);
    // Exclusion wins over a stored name: a config with exclude set and the name "Tools" selects
    // exclude, and "Tools" sits in the now disabled field.
    if (excluded) {
      excludeButton.setSelected(true);
    } else if (!customNameField.getText().isEmpty()) {
      customNameButton.setSelected(true);
    } else {
      standardNameButton.setSelected(true);
    }

    // Needed because setSelected does not fire action events, so the click handler never runs
    // during loading.
    updateFieldState();
  }

  @Override
  protected void saveSettings() {
    super.saveSettings();
    // The name is kept only for the custom option; standard and exclude both store an empty name.
    // For example, exclude with "Tools" typed saves "" and true, while custom with " Tools "
    // stores "Tools".
    String menuName = customNameButton.isSelected() ? customNameField.getText().trim() : "";
    boolean excludeFromMenu = excludeButton.isSelected();
    Launcher2 launcherConfig = ((LauncherWizard)getEditor()).getLauncherConfig();
    launcherConfig.setMenuName(menuName);
    launcherConfig.setExcludeFromMenu(excludeFromMenu);
  }

  @Override
  public boolean validatePage() {
    // Only the custom option needs a name; "menuName" is the key passed to checkNotEmpty.
    return !customNameButton.isSelected() || checkNotEmpty("menuName", customNameField, "Please enter the custom menu name");
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    customNameField = new VariableTextField(" ");
    customNameField.putClientProperty("showInstallerRuntimeVariables", Boolean.TRUE);
    standardNameButton = new JRadioButton("Integrate into menus with standard name");
    customNameButton = new JRadioButton("Integrate into menus with custom name:");
    excludeButton = new JRadioButton("Exclude from menu integration");
    buttonGroup = new ButtonGroup();
    buttonGroup.add(standardNameButton);
    buttonGroup.add(customNameButton);
    buttonGroup.add(excludeButton);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    standardNameButton.addActionListener(this);
    customNameButton.addActionListener(this);
    excludeButton.addActionListener(this);
  }

  @Override
  protected JPanel createContentPanel() {
    JPanel contentPanel = new JPanel(new MigLayout("insets 0", "[grow]", ""));
    contentPanel.add(new MultilineLabel("Entries in platform specific menus - such as the start menu on Windows - will be assigned the same " +
            "display name as the name of this launcher configuration.\n" +
            "\n" +
            "With the options below, you can choose a different name for that purpose or entirely exclude this launcher from any " +
            "menu integration.\n"), "growx");
    contentPanel.add(standardNameButton, "newline");
    contentPanel.add(customNameButton, "newline");
    // Indented under the custom button by LABEL_INDENT.
    contentPanel.add(getEditor().createComponent(customNameField), "newline, growx, gapleft " + LABEL_INDENT);
    contentPanel.add(excludeButton, "newline");
    return contentPanel;
  }

  private void updateFieldState() {
    customNameField.setEnabled(customNameButton.isSelected());
  }

}
