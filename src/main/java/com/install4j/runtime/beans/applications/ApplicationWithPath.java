/*
 * Adds to the application settings the executable's name, its directory in the installation, its
 * Unix mode, and the custom icon and macOS name choices. getUsedExecutableDirectory gives the
 * directory actually used, falling back to ".install4j" when none is set.
 */
package com.install4j.runtime.beans.applications;

import java.io.File;

/**
 * An application that gets an executable in the installation.
 */
public class ApplicationWithPath extends Application {
    private String executableName = "";
    private File executableDirectory = new File(".install4j");
    /**
     * Permission text kept as a string; nothing here parses or checks it.
     */
    private String unixMode = "755";
    private boolean useCustomIcon = false;
    /**
     * Only a flag; customMacosExecutableName is stored whether or not it is set.
     */
    private boolean useCustomMacosExecutableName = false;
    private String customMacosExecutableName = "";

    public String getExecutableName() {
        return executableName;
    }

    public void setExecutableName(String executableName) {
        this.executableName = executableName;
    }

    public File getExecutableDirectory() {
        return executableDirectory;
    }

    public void setExecutableDirectory(File executableDirectory) {
        this.executableDirectory = executableDirectory;
    }

    /**
     * The directory as a path; none means ".install4j".
     */
    public String getUsedExecutableDirectory() {
        // Null, an empty path or one of only spaces all give ".install4j". Any other path is
        // returned untrimmed, so new File(" bin") yields " bin" with its space.
        return executableDirectory == null || executableDirectory.getPath().trim().isEmpty() ? ".install4j" : executableDirectory.getPath();
    }

    public String getUnixMode() {
        return unixMode;
    }

    public void setUnixMode(String unixMode) {
        this.unixMode = unixMode;
    }

    public boolean isUseCustomIcon() {
        return useCustomIcon;
    }

    public void setUseCustomIcon(boolean useCustomIcon) {
        this.useCustomIcon = useCustomIcon;
    }

    public boolean isUseCustomMacosExecutableName() {
        return useCustomMacosExecutableName;
    }

    public void setUseCustomMacosExecutableName(boolean useCustomMacosExecutableName) {
        this.useCustomMacosExecutableName = useCustomMacosExecutableName;
    }

    public String getCustomMacosExecutableName() {
        return customMacosExecutableName;
    }

    public void setCustomMacosExecutableName(String customMacosExecutableName) {
        this.customMacosExecutableName = customMacosExecutableName;
    }
}
