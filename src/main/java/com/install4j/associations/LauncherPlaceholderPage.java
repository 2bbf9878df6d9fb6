/*
 * Redirection page for the launcher wizard; it adds nothing beyond passing the wizard to
 * RedirectionPage.
 */
package com.install4j.associations;

import com.install4j.gui.launcher.RedirectionPage;
import com.install4j.ide.steps.launchers.LauncherWizard;

public class LauncherPlaceholderPage extends RedirectionPage {
  public LauncherPlaceholderPage(LauncherWizard editor) {
    super(editor);
  }
}
