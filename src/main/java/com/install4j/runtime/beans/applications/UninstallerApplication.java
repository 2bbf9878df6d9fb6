/*
 * Uninstaller bean whose executable is named "uninstall" unless a setter changes it.
 */
package com.install4j.runtime.beans.applications;

import java.io.File;

/**
 * The bean of the uninstaller application; its executable lives in the installation.
 */
public class UninstallerApplication extends ApplicationWithPath {

    public UninstallerApplication() {
        setExecutableName("uninstall");
    }

    /**
     * The executable's path in the installation, e.g. ".install4j/uninstall".
     */
    public String getUsedExecutablePath() {
        // Uses the fallback directory, so with no directory set this joins ".install4j", the
        // platform separator and the name.
        return getUsedExecutableDirectory() + File.separator + getExecutableName();
    }
}
