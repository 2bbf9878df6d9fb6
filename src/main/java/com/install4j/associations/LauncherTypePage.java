/*
 * Lets the user choose between a generated and an external launcher. loadSettings copies the
 * launcher config's external flag into externalSelected and the radio buttons, and clicks reach
 * setLauncherType through actionPerformed. When the editor's config flag is set, the new choice is
 * written straight to the launcher config. Otherwise the user must confirm first, because the
 * wizard is reloaded from the new type, and a declined change restores the previous button.
 */
package com.install4j.associations;

import com.welneria.internal.gui.DialogButton;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.GuiSupport;
import com.install4j.config.launcher.Launcher2;
import com.install4j.editor.AbstractConfigPage;
import com.install4j.ide.steps.launchers.LauncherWizard;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class LauncherTypePage extends AbstractConfigPage {
  private static final String CLASS_NAME = LauncherTypePage.class.getName();

  private JRadioButton generatedButton;
  private JRadioButton externalButton;
  private ButtonGroup buttonGroup;
  /**
   * The last accepted type; clicks are compared against it to ignore reselection, and it decides
   * which button to restore when a change is declined.
   */
  private boolean externalSelected;

  public LauncherTypePage(LauncherWizard dialog) {
    super(dialog, CLASS_NAME);
    initPage();
  }

  @Override
  public void actionPerformed(ActionEvent arg0) {
    Object src = arg0.getSource();
    if (src == generatedButton) {
      setLauncherType(false);
    } else if (src == externalButton) {
      setLauncherType(true);
    } else {
      super.actionPerformed(arg0);
    }
  }

  @Override
  public boolean validatePage() {
    return true;
  }

  @Override
  public void loadSettings() {
    super.loadSettings();
    Launcher2 launcherConfig = ((LauncherWizard)getEditor()).getLauncherConfig();
    // Without a launcher config, the buttons and externalSelected keep their previous state.
    if (launcherConfig == null)
      return;
    externalSelected = launcherConfig.isExternal();
    if (externalSelected) {
      externalButton.setSelected(true);
    } else {
      generatedButton.setSelected(true);
    }
  }

  public boolean isExternalLauncher() {
    return externalSelected;
  }

  @Override
  public void onEnter() {
    // Next stays enabled only while the editor's config flag is clear.
    nextButton.setEnabled(!getEditor().isConfigFlagSet());
    super.onEnter();
  }

  @Override
  protected String getTitle() {
    return "Select launcher type";
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    generatedButton = new JRadioButton("Generated launcher");
    externalButton = new JRadioButton("External launcher");
    buttonGroup = new ButtonGroup();
    buttonGroup.add(generatedButton);
    buttonGroup.add(externalButton);
    // The back button is hidden, so the user cannot step back from this page.
    backButton.setVisible(false);
  }

  @Override
  protected void addListeners() {
    super.addListeners();
    generatedButton.addActionListener(this);
    externalButton.addActionListener(this);
  }

  @Override
  protected JPanel createContentPanel() {
    JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]unrel[][]"));
    contentPanel.add(new MultilineLabel("You can either let install4j generate launchers for you or provide your own launchers for your application. Please choose the type of launcher:"), "growx");
    contentPanel.add(generatedButton);
    contentPanel.add(new MultilineLabel("install4j generates launchers that start up your Java application in a secure, professional and attractive way." +
            " Launchers are configured in a platform independent way and are re-generated for each of your configured media file."), "growx, gapleft " + LABEL_INDENT);
    contentPanel.add(externalButton);
    contentPanel.add(new MultilineLabel("Your own platform-dependent launcher is treated and installed by install4j just like " +
            "the generated launchers."), "growx, gapleft " + LABEL_INDENT);
    return contentPanel;
  }

  private void setLauncherType(boolean newExternal) {
    // Clicking the already active type does nothing, so no confirmation dialog appears.
    if (newExternal == externalSelected)
      return;

    if (getEditor().isConfigFlagSet()) {
      externalSelected = newExternal;
      ((LauncherWizard)getEditor()).getLauncherConfig().setExternal(externalSelected);
    } else {
      // On confirmation, externalSelected is updated first and then the wizard reloads from the
      // new type, as the prompt warns.
      if (GuiSupport.showChoice(getWindow(), "Confirm reset", "Changing the type will discard all information in the following steps. Continue?", DialogButton.YES, DialogButton.NO, 3).isConfirmed()) {
        externalSelected = newExternal;
        ((LauncherWizard)getEditor()).reloadFromType();
      } else {
        // The button group has already moved the selection to the clicked button, so declining
        // must reselect the button that matches externalSelected.
        if (externalSelected) {
          externalButton.setSelected(true);
        } else {
          generatedButton.setSelected(true);
        }
      }
    }
  }

}
