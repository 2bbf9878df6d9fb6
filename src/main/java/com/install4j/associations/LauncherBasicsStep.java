/*
 * A manifest page bound to the launcher wizard that adds nothing beyond passing the wizard on.
 */
package com.install4j.associations;

import com.install4j.gui.launcher.ManifestPage;
import com.install4j.ide.steps.launchers.LauncherWizard;

public class LauncherBasicsStep extends ManifestPage {
    public LauncherBasicsStep(LauncherWizard wizard) {
        super(wizard);
    }
}
