/*
 * Keeps the config directory and storage key passed to its constructor in final fields, so they
 * are fixed for the life of the object.
 */
package com.welneria.internal.gui;

import java.io.File;

/**
 * License state kept in the config directory of one application. The storage key keeps the
 * entries of different applications and versions apart.
 */
public class LicenseManager {
    private final File configDir;
    private final String storageKey;

    public LicenseManager(File configDir, String storageKey) {
        this.configDir = configDir;
        this.storageKey = storageKey;
    }
}
