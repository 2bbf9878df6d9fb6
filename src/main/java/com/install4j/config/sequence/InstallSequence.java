/*
 * Assembles the default installer flow as a list of screen configurations: a welcome screen, an
 * installation directory screen, a components screen, an installation screen and a finished
 * screen. Each is wrapped in a ScreenConfig bound to the given project file. Three of the screens
 * carry their own action lists from the private helpers. The sequence-level actions request
 * privileges and then set the installation directory. Because needsSorting returns true,
 * SetupSequence.build reorders the screens by their ScreenSorter key after addScreens fills the
 * list, so the add order here only settles ties.
 */
package com.install4j.config.sequence;

import com.install4j.config.application.ActionConfig;
import com.install4j.config.application.BeanConfig;
import com.install4j.config.application.ScreenConfig;
import com.install4j.dsl.annotations.ProjectFile;
import com.install4j.runtime.beans.actions.InstallFilesAction;
import com.install4j.runtime.beans.actions.control.SetInstallationDirectoryAction;
import com.install4j.runtime.beans.actions.desktop.CreateDefaultStartMenuEntriesAction;
import com.install4j.runtime.beans.actions.desktop.RegisterAddRemoveAction;
import com.install4j.runtime.beans.actions.misc.LoadResponseFileAction;
import com.install4j.runtime.beans.actions.misc.RequestPrivilegesAction;
import com.install4j.runtime.beans.common.BeanInfoUtil;
import com.install4j.runtime.beans.screens.ComponentsScreen;
import com.install4j.runtime.beans.screens.FinishedScreen;
import com.install4j.runtime.beans.screens.InstallationDirectoryScreen;
import com.install4j.runtime.beans.screens.InstallationScreen;
import com.install4j.runtime.beans.screens.WelcomeScreen;

import java.util.ArrayList;
import java.util.List;

public class InstallSequence extends SetupSequence {
    @Override
    protected void addScreens(ArrayList<BeanConfig> screens, ProjectFile projectFile) {
        // Every screen gets a fresh bean instance, so each call yields configurations that share
        // no screen beans with earlier builds.
        ScreenConfig welcomeScreen = new ScreenConfig(projectFile, new WelcomeScreen());
        welcomeScreen.setActionConfigs(welcomeActions(projectFile));
        screens.add(welcomeScreen);
        InstallationDirectoryScreen directoryScreen = new InstallationDirectoryScreen();
        ScreenConfig directoryScreenConfig = new ScreenConfig(projectFile, directoryScreen);
        directoryScreenConfig.setActionConfigs(directoryActions(projectFile));
        screens.add(directoryScreenConfig);
        ComponentsScreen componentsScreen = new ComponentsScreen();
        screens.add(new ScreenConfig(projectFile, componentsScreen));
        ScreenConfig installerScreenConfig = new ScreenConfig(projectFile, new InstallationScreen());
        installerScreenConfig.setActionConfigs(installActions(projectFile));
        screens.add(installerScreenConfig);
        screens.add(new ScreenConfig(projectFile, new FinishedScreen()));
    }

    @Override
    protected void addActions(ArrayList<BeanConfig> actions, ProjectFile projectFile) {
        // buildActions returns these in add order with no sorting, so the privileges action stays
        // ahead of the installation directory action.
        actions.add(new ActionConfig(projectFile, new RequestPrivilegesAction()));
        actions.add(new ActionConfig(projectFile, new SetInstallationDirectoryAction()));
    }

    @Override
    protected boolean needsSorting() {
        // Returning true makes build sort these screens, so the order in addScreens only decides
        // between screens with equal sort keys, since List.sort is stable.
        return true;
    }

    private List<BeanConfig> welcomeActions(ProjectFile projectFile) {
        final List<BeanConfig> result = new ArrayList<BeanConfig>();
        LoadResponseFileAction loadResponseFileAction = new LoadResponseFileAction();
        // Excludes the sys.installationDir variable from what this action loads; the directory
        // screen's copy below uses the same exclusion.
        loadResponseFileAction.setExcludedVariables(new String[]{"sys.installationDir"});
        ActionConfig loadResponseFileConfig = new ActionConfig(projectFile, loadResponseFileAction);
        BeanInfoUtil.onlyIfStreamlined(loadResponseFileConfig);
        loadResponseFileConfig.setMultiExec(true);
        result.add(loadResponseFileConfig);
        return result;
    }

    private List<BeanConfig> directoryActions(ProjectFile projectFile) {
        final List<BeanConfig> result = new ArrayList<BeanConfig>();
        LoadResponseFileAction loadResponseFileAction = new LoadResponseFileAction();
        loadResponseFileAction.setExcludedVariables(new String[]{"sys.installationDir"});
        ActionConfig loadResponseFileConfig = new ActionConfig(projectFile, loadResponseFileAction);
        // Unlike the welcome-screen copy, which is passed to BeanInfoUtil.onlyIfStreamlined, this
        // copy carries a condition expression that tests whether the context variable
        // sys.responseFile is null.
        loadResponseFileConfig.setCondition("context.getVariable(\"sys.responseFile\") == null");
        loadResponseFileConfig.setMultiExec(true);
        result.add(loadResponseFileConfig);
        return result;
    }

    /**
     * Actions for the installation screen, kept in this order: install files, create default start
     * menu entries, then register add/remove.
     */
    private List<BeanConfig> installActions(ProjectFile projectFile) {
        List<BeanConfig> actions = new ArrayList<>();
        actions.add(new ActionConfig(projectFile, new InstallFilesAction()));
        actions.add(new ActionConfig(projectFile, new CreateDefaultStartMenuEntriesAction()));
        actions.add(new ActionConfig(projectFile, new RegisterAddRemoveAction()));
        return actions;
    }
}
