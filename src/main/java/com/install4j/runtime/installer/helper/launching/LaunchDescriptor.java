/*
 * Describes what LaunchHelper starts. The executable is fixed, and the working directory is
 * optional and set through a chaining method.
 */
package com.install4j.runtime.installer.helper.launching;

import java.io.File;

/**
 * An executable to launch, with the directory it runs in.
 */
public class LaunchDescriptor {
    private final File executable;
    /**
     * When this is null, ProcessBuilder uses the current directory of this process.
     */
    private File workingDirectory;

    public LaunchDescriptor(File executable) {
        this.executable = executable;
    }

    public LaunchDescriptor workingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public File getExecutable() {
        return executable;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }
}
