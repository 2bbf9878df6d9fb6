package com.install4j.jdk.spi;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JdkProvider {

    /**
     * Returns the id of the provider.
     */
    @NotNull
    String getId();

    /**
     * Returns the display name of the provider. Defaults to the id.
     */
    @NotNull
    default String getDisplayName() {
        // Overriding getId therefore also changes the default display name.
        return getId();
    }

    /**
     * Returns the root nodes within the tree of releases.
     */
    @NotNull
    Collection<? extends JdkNode> getReleases();

    /**
     * Returns the {@link JdkReleaseNode} node within the tree that corresponds to the given config key.
     */
    @Nullable
    JdkReleaseNode getByConfigKey(String configKey);

    /**
     * Returns the platforms of the latest release in the category with the given key, that is the
     * first release whose config key starts with the category key and a slash, or null if there is
     * none.
     */
    @Nullable
    default List<String> getPlatformsByCategoryKey(@NotNull String categoryKey) {
        JdkReleaseNode release = findRelease(getReleases(), categoryKey + "/");
        return release != null ? release.getPlatforms() : null;
    }

    @Nullable
    private static JdkReleaseNode findRelease(Collection<? extends JdkNode> nodes, String keyPrefix) {
        for (JdkNode node : nodes) {
            if (node instanceof JdkReleaseNode release && release.getConfigKey().startsWith(keyPrefix)) {
                return release;
            } else if (node instanceof JdkCategoryNode category) {
                JdkReleaseNode found = findRelease(category.getChildren(), keyPrefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Removes the archive prefix from a relative path. By default the path is returned unchanged.
     *
     * @param release the identifier of the release
     * @param platform the platform id
     */
    @NotNull
    default File removeArchivePrefix(@NotNull File relativeFile, String release, @NotNull String platform) {
        // The default ignores release and platform and returns the same File instance.
        return relativeFile;
    }

    /**
     * Returns the directory layout prefix for the given platform. macOS bundles use "Contents/Home/",
     * all other platforms have no prefix.
     */
    @NotNull
    default String detectDirectoryLayoutPrefix(@NotNull String platform, File bundleFile) {
        // Matching by prefix gives every macOS platform id, such as "macos-amd64", the bundle
        // prefix. The default never consults bundleFile.
        if (platform.startsWith("macos")) {
            return "Contents/Home/";
        } else {
            return "";
        }
    }
}
