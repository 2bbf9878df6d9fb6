/*
 * Resolves a JDK home directory for the current platform. download picks a provider's release,
 * either by config key or as the first key that matches the major version. It asks that release
 * for the platform's URL and then either uses a file directory in place or unpacks the archive
 * into a cache directory per provider, release and platform. unpack builds the tree in a temporary
 * sibling directory and moves it into place only at the end, so an existing cache directory is
 * taken as complete and reused without downloading again.
 */
package com.install4j.jdk.download;

import com.install4j.config.ConfigPaths;
import com.install4j.jdk.JdkProviderRegistry;
import com.install4j.jdk.JdkSource;
import com.install4j.jdk.spi.JdkCategoryNode;
import com.install4j.jdk.spi.JdkNode;
import com.install4j.jdk.spi.JdkProvider;
import com.install4j.jdk.spi.JdkReleaseNode;
import com.install4j.runtime.util.UserDirs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gets a JDK release of a provider for the platform this program runs on and returns its home
 * directory. Archives are unpacked into a cache directory and reused on later calls.
 */
public class JdkDownloader {

    /**
     * An empty release takes the first release of the provider whose key starts with the major
     * version.
     */
    @NotNull
    public static File download(@NotNull String providerId, @NotNull String release, int majorVersion, @NotNull JdkSource source) throws Exception {
        // With cachedOnly false the null return is never reached, which is what lets this overload
        // be NotNull.
        return download(providerId, release, majorVersion, source, false);
    }

    /**
     * Returns null instead of downloading if cachedOnly is set.
     */
    @Nullable
    public static File download(@NotNull String providerId, @NotNull String release, int majorVersion, @NotNull JdkSource source, boolean cachedOnly) throws Exception {
        JdkProvider provider = JdkProviderRegistry.getProvider(providerId, source::info);
        JdkReleaseNode node = release.isEmpty() ? findRelease(provider.getReleases(), majorVersion) : provider.getByConfigKey(release);
        if (node == null) {
            // For an empty release the message names the Java version, as in "No release for Java
            // 21 from JDK provider" followed by the display name; otherwise it quotes the key.
            throw new IOException("No release " + (release.isEmpty() ? "for Java " + majorVersion : "\"" + release + "\"") + " from JDK provider " + provider.getDisplayName());
        }
        String platform = getCurrentPlatform();
        URL url = node.getDownloadUrl(platform);
        if (url == null) {
            throw new IOException("Release " + node.getConfigKey() + " has no build for " + platform);
        }
        // A file URL that points to a directory is taken as an unpacked JDK and returned as it is,
        // with no cache entry and no layout prefix.
        if (url.getProtocol().equals("file") && new File(toPath(url)).isDirectory()) {
            return new File(toPath(url));
        }
        // The cache path is provider id, release key and platform. Key characters other than
        // letters, digits, underscore, dot, plus and minus become underscores, so "17.0.2+8/ea"
        // becomes "17.0.2+8_ea".
        File target = new File(getCacheDirectory(), provider.getId() + "/" + node.getConfigKey().replaceAll("[^\\w.+-]", "_") + "/" + platform);
        // The directory only appears once unpack has moved a complete tree into place, so its
        // presence alone marks a cached release.
        if (!target.isDirectory()) {
            if (cachedOnly) {
                return null;
            }
            source.info("Downloading JDK " + node.getDisplayName() + " from " + url);
            unpack(url, target.toPath(), source);
        }
        return new File(target, provider.detectDirectoryLayoutPrefix(platform, target));
    }

    @Nullable
    private static JdkReleaseNode findRelease(Collection<? extends JdkNode> nodes, int majorVersion) {
        for (JdkNode node : nodes) {
            // Matches the major version followed by nothing or by a non-digit. For 17, "17",
            // "17.0.2" and "17-ea" match, while "170" and "1.7" do not.
            if (node instanceof JdkReleaseNode releaseNode && releaseNode.getConfigKey().matches(majorVersion + "([^0-9].*)?")) {
                return releaseNode;
            } else if (node instanceof JdkCategoryNode categoryNode) {
                JdkReleaseNode found = findRelease(categoryNode.getChildren(), majorVersion);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The platform id as in CommonPlatforms, such as "linux-amd64".
     */
    @NotNull
    public static String getCurrentPlatform() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        // Any OS name not starting with windows or mac counts as linux: "Mac OS X" gives macos and
        // "FreeBSD" gives linux.
        String osId = os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "macos" : "linux";
        // Names other than the listed 64-bit ones fall back to x86: "amd64" gives amd64 and
        // "arm64" gives aarch64.
        String archId = arch.equals("x86_64") || arch.equals("amd64") ? "amd64" : arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : "x86";
        return osId + "-" + archId;
    }

    @NotNull
    public static File getCacheDirectory() {
        return new File(new File(UserDirs.getConfigDir(), ConfigPaths.CONFIG_DIR_NAME), "jdks");
    }

    /**
     * Unpacks a .zip or .tar.gz archive next to target and moves the result into place when
     * complete, so an aborted download leaves nothing behind. The archive's single top-level
     * directory is dropped.
     */
    private static void unpack(URL url, Path target, JdkSource source) throws Exception {
        // The temporary directory is created inside target's parent, which is created first if
        // needed, so the final move stays within one directory.
        Path temp = Files.createTempDirectory(Files.createDirectories(target.getParent()), "download");
        try (InputStream in = url.openStream();
             ArchiveInputStream<?> archive = url.getPath().endsWith(".zip") ? new ZipArchiveInputStream(in) : new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
            ArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                // Cancellation is checked once per entry. An exception from it ends the unpack
                // before the move, so target is never created.
                source.checkCancelled();
                String name = entry.getName();
                int slash = name.indexOf('/');
                // Drops the first path element, so "jdk-17/bin/java" becomes "bin/java". Top-level
                // names such as "jdk-17/" or "README" are skipped.
                if (slash < 0 || slash == name.length() - 1) {
                    continue;
                }
                // Normalizing and then checking the prefix rejects names whose ".." segments would
                // lead outside the temporary directory.
                Path file = temp.resolve(name.substring(slash + 1)).normalize();
                if (!file.startsWith(temp)) {
                    throw new IOException("Invalid entry " + name);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    Files.createDirectories(file.getParent());
                    // The archive stream yields only the current entry's bytes, so each copy
                    // writes one file. A repeated name overwrites the earlier file.
                    Files.copy(archive, file, StandardCopyOption.REPLACE_EXISTING);
                    // Only tar entries carry a mode. The owner execute bit, octal 100, marks the
                    // file executable; zip entries never are.
                    if (entry instanceof org.apache.commons.compress.archivers.tar.TarArchiveEntry tarEntry && (tarEntry.getMode() & 0100) != 0) {
                        file.toFile().setExecutable(true);
                    }
                }
            }
        }
        // Files.move fails with FileAlreadyExistsException if target exists by now.
        Files.move(temp, target);
    }

    private static String toPath(URL url) throws URISyntaxException {
        // Goes through the URI so that escaped characters such as %20 are decoded in the path.
        return new File(url.toURI()).getPath();
    }
}
