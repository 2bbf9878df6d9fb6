/*
 * Gives each standard screen class its position in a fixed installer-then-uninstaller order, for
 * use as a sort key.
 */
package com.install4j.runtime.beans.screens;

import java.util.List;

/**
 * The order of the standard screens in an installer application.
 */
public class ScreenSorter {
    private static final List<Class<?>> ORDER = List.of(
            StartupScreen.class, WelcomeScreen.class, InstallationDirectoryScreen.class, ComponentsScreen.class,
            InstallationScreen.class, FinishedScreen.class, UninstallWelcomeScreen.class, UninstallationScreen.class,
            UninstallSuccessScreen.class, UninstallFailureScreen.class);

    /**
     * Screens that are not standard screens sort after all standard ones.
     */
    public static Integer getSortKey(Class<?> screenClass) {
        int index = ORDER.indexOf(screenClass);
        // indexOf gives -1 for an unknown class, which becomes ORDER.size(), 10. All such classes
        // therefore tie after UninstallFailureScreen at 9.
        return index < 0 ? ORDER.size() : index;
    }
}
