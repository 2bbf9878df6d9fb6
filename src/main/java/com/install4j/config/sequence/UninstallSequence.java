/*
 * Assembles the default uninstaller flow: welcome, uninstallation, success and failure screens.
 * Only the uninstallation screen carries an action list, which holds the file-removal action. The
 * sequence-level actions load a response file and then require installer privileges, in that
 * order, because buildActions does not sort them. Screens are reordered by ScreenSorter key in
 * SetupSequence.build because needsSorting returns true.
 */
package com.install4j.config.sequence;

import com.install4j.config.application.ActionConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.actions.UninstallFilesAction;
import com.install4j.runtime.beans.actions.misc.LoadResponseFileAction;
import com.install4j.runtime.beans.actions.misc.RequireInstallerPrivilegesAction;
import com.install4j.runtime.beans.screens.UninstallFailureScreen;
import com.install4j.runtime.beans.screens.UninstallSuccessScreen;
import com.install4j.runtime.beans.screens.UninstallWelcomeScreen;
import com.install4j.runtime.beans.screens.UninstallationScreen;

import java.util.ArrayList;
import java.util.List;

public class UninstallSequence extends SetupSequence {
    @Override
    protected void addScreens(ArrayList<BeanConfig> screens, ProjectFile projectFile) {
        screens.add(new ScreenConfig(projectFile, new UninstallWelcomeScreen()));
        ScreenConfig uninstallScreenConfig = new ScreenConfig(projectFile, new UninstallationScreen());
        uninstallScreenConfig.setActionConfigs(uninstallActions(projectFile));
        screens.add(uninstallScreenConfig);
        screens.add(new ScreenConfig(projectFile, new UninstallSuccessScreen()));
        screens.add(new ScreenConfig(projectFile, new UninstallFailureScreen()));
    }

    @Override
    protected void addActions(ArrayList<BeanConfig> actions, ProjectFile projectFile) {
        // This response-file action keeps its bean defaults, with no excluded variables, condition
        // or multi-exec setting, unlike the installer's copies.
        actions.add(new ActionConfig(projectFile, new LoadResponseFileAction()));
        actions.add(new ActionConfig(projectFile, new RequireInstallerPrivilegesAction()));
    }

    @Override
    protected boolean needsSorting() {
        // Because of this sort, the success and failure screens land wherever their ScreenSorter
        // keys place them, not necessarily in add order.
        return true;
    }

    private List<BeanConfig> uninstallActions(ProjectFile projectFile) {
        List<BeanConfig> actions = new ArrayList<>();
        actions.add(new ActionConfig(projectFile, new UninstallFilesAction()));
        return actions;
    }
}
