/*
 * Picks the per-user configuration directory from the os.name and user.home system properties and
 * from environment variables.
 */
package com.install4j.runtime.util;

import java.io.File;

/**
 * Per-user directories.
 */
public class UserDirs {

    /**
     * The directory where programs keep per-user settings: %APPDATA% on Windows,
     * ~/Library/Preferences on macOS and $XDG_CONFIG_HOME or ~/.config elsewhere.
     */
    public static File getConfigDir() {
        String os = System.getProperty("os.name").toLowerCase();
        String home = System.getProperty("user.home");
        // Windows without APPDATA is not caught here and falls through to the rule below, giving
        // ~/.config under the home directory.
        if (os.startsWith("windows") && System.getenv("APPDATA") != null) {
            return new File(System.getenv("APPDATA"));
        } else if (os.startsWith("mac")) {
            return new File(home, "Library/Preferences");
        }
        String xdgConfigHome = System.getenv("XDG_CONFIG_HOME");
        // An empty XDG_CONFIG_HOME counts as unset.
        return xdgConfigHome != null && !xdgConfigHome.isEmpty() ? new File(xdgConfigHome) : new File(home, ".config");
    }
}
