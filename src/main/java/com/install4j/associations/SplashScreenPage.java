/*
 * Splash screen page for the launcher wizard that overrides only the status hint, an HTML string
 * explaining how the status line can be updated at runtime.
 */
package com.install4j.associations;

import com.install4j.gui.launcher.SplashTextLinesPage;
import com.install4j.ide.steps.launchers.LauncherWizard;

import org.jetbrains.annotations.NotNull;

public class SplashScreenPage extends SplashTextLinesPage {

    public SplashScreenPage(LauncherWizard editor) {
        super(editor);
    }

    @Override
    @NotNull
    protected String getStatusHint() {
        return "The status line on the splash screen can be dynamically updated with the <a href=\"install4j.api.launcher\">launcher client API</a> by calling" +
                " <tt>SplashScreen.</tt><tt>writeMessage(...)</tt>.";
    }

}
