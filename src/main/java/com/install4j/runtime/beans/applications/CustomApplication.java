/*
 * Adds to an application with an executable three settings: whether that executable is created,
 * whether and to which directory the working directory changes, and the Windows execution level it
 * requests, which defaults to AS_INVOKER.
 */
package com.install4j.runtime.beans.applications;

import java.io.File;

/**
 * An installer application that the project defines itself, e.g. an updater.
 */
public class CustomApplication extends ApplicationWithPath {
    /**
     * On by default, unlike most flags of the base classes.
     */
    private boolean createExecutable = true;
    private boolean changeWorkingDir = true;
    /**
     * Defaults to "." and is kept even when changeWorkingDir is false; nothing here links the two
     * fields.
     */
    private File workingDir = new File(".");
    private VistaExecutionLevel vistaExecutionLevel = VistaExecutionLevel.AS_INVOKER;

    public boolean isCreateExecutable() {
        return createExecutable;
    }

    public void setCreateExecutable(boolean createExecutable) {
        this.createExecutable = createExecutable;
    }

    public boolean isChangeWorkingDir() {
        return changeWorkingDir;
    }

    public void setChangeWorkingDir(boolean changeWorkingDir) {
        this.changeWorkingDir = changeWorkingDir;
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    public VistaExecutionLevel getVistaExecutionLevel() {
        return vistaExecutionLevel;
    }

    public void setVistaExecutionLevel(VistaExecutionLevel vistaExecutionLevel) {
        this.vistaExecutionLevel = vistaExecutionLevel;
    }
}
