/*
 * Single instance page for the launcher wizard. It supplies its own description and per-session
 * label to the base panel and appends a note that on macOS only console applications use the
 * configurable mode.
 */
package com.install4j.associations;

import com.welneria.internal.gui.MultilineLabel;
import com.install4j.gui.launcher.SingleInstanceConfigPanel;
import com.install4j.ide.steps.launchers.LauncherWizard;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class SingleInstancePage extends SingleInstanceConfigPanel {
  public SingleInstancePage(LauncherWizard dialog) {
    super(dialog);
  }

  @Override
  @NotNull
  protected String getInstanceDescription() {
    return "In the <code>StartupNotification</code> class of the <a href=\"install4j.api.launcher\">install4j launcher API</a> you can register a startup handler to receive " +
            "the command line parameters if the executable was started again by the same user. In this way, you can handle file associations with " +
            "a single application instance.";
  }

  @Override
  @NotNull
  protected String getPerSessionLabel() {
    return "Per session on Windows";
  }

  @Override
  protected JPanel createContentPanel() {
    JPanel contentPanel = super.createContentPanel();
    // Added after the base content with "newline para", so the note starts on its own row with
    // paragraph spacing.
    contentPanel.add(new MultilineLabel("On macOS, only console applications support this configurable single instance mode. " +
            "Single instance mode for macOS GUI applications is handled by the operating system and is active by default."), "growx, newline para");
    return contentPanel;
  }

}
