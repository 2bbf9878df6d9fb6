/*
 * Adapts the generic custom icon panel to one launcher by moving values between an IconSettings
 * object and two stores. The executable config holds the customized flag and the Windows icon, and
 * the launcher config holds the icon image list and the Mac icns file. getIconSettings builds a
 * fresh snapshot on each call, and setIconSettings writes each value back to where it came from.
 * Field and selector validation is delegated to the owning step's checkNotEmpty under the "icon"
 * key.
 */
package com.install4j.associations;

import com.welneria.internal.gui.selector.table.TableSelector;
import com.install4j.config.launcher.Launcher2;
import com.install4j.dsl.annotations.ExecutableConfig;
import com.install4j.gui.icon.CustomIconPanel;
import com.install4j.gui.icon.IconSettings;
import com.install4j.ide.steps.launchers.LauncherWizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JTextField;

/**
 * The panel for defining the launcher icon.
 */
public class LauncherIconPage extends CustomIconPanel {
  /**
   * The owning step, despite the field's name; its getProject() yields the LauncherWizard that
   * holds the launcher config.
   */
  private LauncherIconStep wizard;

  public LauncherIconPage(LauncherIconStep wizard) {
    super(wizard.getProject().getProject());
    this.wizard = wizard;
  }

  @Override
  protected IconSettings getIconSettings() {
    IconSettings iconSettings = new IconSettings();
    ExecutableConfig executableConfig = getExecutableConfig();
    Launcher2 launcherConfig = getLauncherConfig();

    iconSettings.setCustomized(executableConfig.isIconSet());
    iconSettings.setIconFiles(launcherConfig.getIconImageFiles().toArray(new File[0]));
    iconSettings.setWindowsIcon(executableConfig.getIconFile(false));
    iconSettings.setMacIcon(launcherConfig.getIcnsFile(false));

    return iconSettings;
  }

  @Override
  protected void setIconSettings(IconSettings iconSettings) {
    ExecutableConfig executableConfig = getExecutableConfig();
    Launcher2 launcherConfig = getLauncherConfig();

    executableConfig.setIconSet(iconSettings.isCustomized());
    File[] files = iconSettings.getIconFiles();
    // A null file array is stored as an empty list, and the files are copied into a new ArrayList
    // so the stored list is not a view over the settings' array.
    launcherConfig.setIconImageFiles(new ArrayList<File>(files == null ? Collections.<File>emptyList() : Arrays.asList(files)));
    executableConfig.setIconFile(iconSettings.getWindowsIcon());
    launcherConfig.setIcnsFile(iconSettings.getMacIcon());
  }

  @Override
  protected boolean validateField(JTextField field, String fieldDescription) {
    return wizard.checkNotEmpty("icon", field, fieldDescription);
  }

  @Override
  protected boolean validateSelector(TableSelector selector, String selectorDescription) {
    return wizard.checkNotEmpty("icon", selector, selectorDescription);
  }

  @Override
  public void modified() {
    // ignored
  }

  @Override
  protected String getCheckBoxLabel() {
    return "Add icon to launcher";
  }

  private LauncherWizard getWizard() {
    return wizard.getProject();
  }

  private Launcher2 getLauncherConfig() {
    return getWizard().getLauncherConfig();
  }

  private ExecutableConfig getExecutableConfig() {
    // Each call walks the whole chain from the wizard, so it reflects whichever launcher config
    // the wizard currently holds.
    return getLauncherConfig().getExecutableSettings().getExecutableConfig();
  }


}
