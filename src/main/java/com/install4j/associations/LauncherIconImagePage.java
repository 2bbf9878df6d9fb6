/*
 * Sets up the launcher wizard's icon image page so that only PNG and GIF images can be picked. It
 * also adds a note below the inherited controls explaining how to supply a high-resolution @2x
 * companion file.
 */
package com.install4j.associations;

import com.welneria.internal.gui.GuiUtil;
import com.welneria.internal.gui.MultilineLabel;
import com.install4j.gui.launcher.SplashScreenPage;
import com.install4j.ide.steps.launchers.LauncherWizard;

import javax.swing.JPanel;

public class LauncherIconImagePage extends SplashScreenPage {

  private static final String[] SUPPORTED_EXTENSIONS = new String[]{"png", "gif"};

  public LauncherIconImagePage(LauncherWizard editor) {
    super(editor);
  }

  @Override
  protected String[] getImageExtensions() {
    return SUPPORTED_EXTENSIONS;
  }

    @Override
    protected void addExtraControls(JPanel contentPanel) {
        // Base controls are added first so the note lands after them. The label goes through
        // bindEnabled with the show check box and is placed with the "skip, growx" constraint.
        super.addExtraControls(contentPanel);
        contentPanel.add(GuiUtil.bindEnabled(new MultilineLabel("To add a high-resolution image, create a file with double the resolution and an additional <tt>@2x</tt> after the name (e.g. <tt>image.png</tt> and <tt>image@2x.png</tt>) next to the selected image."),
                getShowCheckBox()), "skip, growx");
    }

}
