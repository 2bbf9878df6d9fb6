/*
 * Declares the hook through which license checks hand a key back to the application for its own
 * verification.
 */
package com.welneria.internal.license;

/**
 * Callbacks from the license checks into the application.
 */
public interface LicenseCallbacks {

    /**
     * Checks a key the way the application checks its saved key at start and returns the status.
     */
    interface KeyCallback {
        int verifyKey(String key);
    }
}
