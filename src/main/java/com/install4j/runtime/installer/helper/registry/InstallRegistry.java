/*
 * Turns application IDs into names that can be used as file names.
 */
package com.install4j.runtime.installer.helper.registry;

/**
 * Where installations are recorded per application ID.
 */
public class InstallRegistry {
    /**
     * The application ID as a file name: characters other than letters, digits, '-', '_' and '.'
     * become '_', so "1234-5678" stays as it is and "a/b" becomes "a_b".
     */
    public static String getFileEncodedApplicationId(String applicationId) {
        // Each disallowed character is replaced on its own, so "my app!" gives "my_app_", and
        // non-ASCII letters also become '_'.
        return applicationId.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
