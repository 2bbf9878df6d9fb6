/*
 * Build failure exception with a silent flag. When the direct cause is another BuildException,
 * isSilent returns that cause's answer, recursively, so wrapping a silent failure keeps it silent.
 */
package com.install4j.launcher2;

public class BuildException extends Exception {
    private boolean silent;

    public BuildException(String message) {
        super(message);
    }

    public BuildException(Throwable cause) {
        super(cause);
    }

    public BuildException(String message, Throwable cause) {
        super(message, cause);
    }

    public BuildException(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        if (getCause() instanceof BuildException) {
            return ((BuildException) getCause()).isSilent();
        }
        return silent;
    }
}
