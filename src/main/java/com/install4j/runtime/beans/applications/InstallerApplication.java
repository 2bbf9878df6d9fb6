/*
 * Adds installer-only settings to the shared application bean: hiding the progress dialog, writing
 * stderr to a log, and a custom icon given as a file. Values are stored as given, and the getters
 * apply no defaults or checks.
 */
package com.install4j.runtime.beans.applications;

/**
 * The bean of the installer application.
 */
public class InstallerApplication extends Application {
    private boolean suppressProgressDialog = false;
    private boolean createStderrLog = false;
    /**
     * Empty by default; only the separate createStderrLog flag records whether a log is wanted.
     */
    private String stderrLog = "";
    /**
     * Its own field, separate from the one in ApplicationWithPath, because this class extends
     * Application directly.
     */
    private boolean useCustomIcon = false;
    private String customIconFile = "";

    public boolean isSuppressProgressDialog() {
        return suppressProgressDialog;
    }

    public void setSuppressProgressDialog(boolean suppressProgressDialog) {
        this.suppressProgressDialog = suppressProgressDialog;
    }

    public boolean isCreateStderrLog() {
        return createStderrLog;
    }

    public void setCreateStderrLog(boolean createStderrLog) {
        this.createStderrLog = createStderrLog;
    }

    public String getStderrLog() {
        return stderrLog;
    }

    public void setStderrLog(String stderrLog) {
        this.stderrLog = stderrLog;
    }

    public boolean isUseCustomIcon() {
        return useCustomIcon;
    }

    public void setUseCustomIcon(boolean useCustomIcon) {
        this.useCustomIcon = useCustomIcon;
    }

    /**
     * An ICO file for the installer; when blank, the icon is made from the custom icon images.
     */
    public String getCustomIconFile() {
        return customIconFile;
    }

    public void setCustomIconFile(String customIconFile) {
        this.customIconFile = customIconFile;
    }
}
