/*
 * Lists the kinds of build, each with a display label, and picks from a list of media configs the
 * one that matches the platform the build runs on.
 */
package com.install4j.compiler;

import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.InstallerMediaBase;
import com.install4j.runtime.installer.MediaPlatformType;

import java.util.Collections;
import java.util.List;

public enum BuildType {
    BUILD("Build"),
    DRY_RUN("Dry run"),
    LAUNCHERS_ONLY("Launchers only"),
    TEST_INSTALLER("Incremental test build");

    private final String label;

    /**
     * Returns a one-element list holding the first InstallerMediaBase whose platform equals the
     * current one. Gives null, not an empty list, when nothing matches or the list is empty.
     */
    public static List<InstallerConfigBase> filterForCurrentPlatform(List<InstallerConfigBase> installerIds) {
        MediaPlatformType platformType = MediaPlatformType.getCurrent();
        for (InstallerConfigBase installerId : installerIds) {
            if (installerId instanceof InstallerMediaBase && installerId.getPlatformType() == platformType) {
                return Collections.singletonList(installerId);
            }
        }
        return null;
    }

    BuildType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
