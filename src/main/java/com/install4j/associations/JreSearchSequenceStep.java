/*
 * A VM choice page for the launcher wizard whose only change is a hint pointing to the
 * project-level step that defines the JRE search sequence.
 */
package com.install4j.associations;

import com.install4j.ide.steps.launchers.LauncherWizard;

public class JreSearchSequenceStep extends com.install4j.gui.launcher.VmChoicePage {

    public JreSearchSequenceStep(LauncherWizard editor) {
        super(editor);
    }

    @Override
    protected String getVmHint() {
        return "The search sequence for the JRE is specified on the \"General Settings->Java Version\" step.";

    }

}
