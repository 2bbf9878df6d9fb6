/*
 * Derives a storage key from an application id and the major part of a version string.
 */
package com.welneria.internal.util;

/**
 * Identifies where an application keeps its per-user state: one storage key per application id
 * and major version, so that different versions do not share their state.
 */
public class AppSettings {
    private final String storageKey;

    public AppSettings(String appId, String version, boolean shared) {
        int dot = version.indexOf('.');
        String majorVersion = dot < 0 ? version : version.substring(0, dot);
        // For appId "app" and version "12.3.1" the key is "app_12"; a version without a dot such
        // as "7" gives "app_7", and shared gives "app" for every version.
        storageKey = appId + (shared ? "" : "_" + majorVersion);
    }

    public String getStorageKey() {
        return storageKey;
    }
}
