/*
 * Static helper that runs a command and blocks until it ends.
 */
package com.install4j.runtime.installer.platform.unix;

import java.io.File;
import java.io.IOException;

/**
 * The process helper of the installer runtime: it runs a command and waits for it.
 */
public class Execution {
    private Execution() {
    }

    /**
     * Runs the command in the given directory (null: the current one) with its output passed
     * through, and returns its exit code.
     */
    public static int executeAndWait(String[] command, File directory) throws IOException {
        // inheritIO sends the child's output to this process's own streams, so no pipe can fill up
        // and stall the child.
        Process process = new ProcessBuilder(command).directory(directory).inheritIO().start();
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
