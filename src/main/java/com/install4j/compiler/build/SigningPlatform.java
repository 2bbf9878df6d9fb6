/*
 * Lists the platforms whose media files are signed, and derives from each platform's short prefix
 * the names under which its key store password is passed on the command line and to build tool
 * tasks.
 */
package com.install4j.compiler.build;

/**
 * The platforms whose media files are code signed, each with its own key store.
 */
public enum SigningPlatform {
    WINDOWS("Windows", "win"),
    MACOS("macOS", "mac");

    private final String displayName;
    private final String prefix;

    SigningPlatform(String displayName, String prefix) {
        this.displayName = displayName;
        this.prefix = prefix;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The command-line option that passes the key store password, e.g. "--win-keystore-password".
     */
    public String getCommandLineOption() {
        // MACOS gives "--mac-keystore-password".
        return "--" + prefix + "-keystore-password";
    }

    /**
     * The same setting as a property of the build tool tasks, e.g. "winKeystorePassword".
     */
    public String getGradleProperty() {
        // MACOS gives "macKeystorePassword".
        return prefix + "KeystorePassword";
    }
}
