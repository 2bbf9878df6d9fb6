package com.install4j.runtime.beans.applications;

/**
 * The bean of the installer application.
 */
public class InstallerApplication extends Application {
    private boolean suppressProgressDialog = false;
    private boolean createStderrLog = false;
    private String stderrLog = "";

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
}
