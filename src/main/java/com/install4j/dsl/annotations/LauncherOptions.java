/*
 * Holds one start-time flag as a plain bean property. skipValidation stays false until
 * setSkipValidation is called.
 */
package com.install4j.dsl.annotations;

/**
 * Options of a launcher that are given when it is started rather than stored with its project.
 */
public class LauncherOptions {
    private boolean skipValidation;

    /**
     * The launcher that the config becomes takes this over (Launcher2.isSkipValidation).
     */
    public boolean isSkipValidation() {
        return skipValidation;
    }

    public void setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
    }
}
