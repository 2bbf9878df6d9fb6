/*
 * Runs the executable of a LaunchDescriptor in its working directory, with no arguments, and
 * returns the Process without waiting for it.
 */
package com.install4j.runtime.installer.helper.launching;

import java.io.IOException;

/**
 * Starts executables without waiting for them.
 */
public class LaunchHelper {
    public static Process launchApplication(LaunchDescriptor descriptor) throws IOException {
        return new ProcessBuilder(descriptor.getExecutable().getPath()).directory(descriptor.getWorkingDirectory()).start();
    }
}
