package com.install4j.jdk.spi;

import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A leaf in the release tree: one JDK release that can be downloaded for several platforms.
 */
public interface JdkReleaseNode extends JdkNode {
    /**
     * Returns the key under which the release is stored in the project.
     */
    @NotNull
    String getConfigKey();

    /**
     * Returns the ids of the platforms this release is available for, see CommonPlatforms.
     */
    @NotNull
    List<String> getPlatforms();

    /**
     * Returns the location of the JDK archive for the platform, or null if the release has no
     * build for it. A file URL may also point to an unpacked JDK directory.
     */
    @Nullable
    URL getDownloadUrl(@NotNull String platform);
}
