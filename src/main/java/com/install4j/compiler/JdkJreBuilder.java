/*
 * Builds JRE bundles for media files. create locates the JDK release selected by the JRE bundle
 * settings and reads its release file for the version. With resolveExecutable set, it links a
 * runtime image with that JDK's jlink into a temporary directory under the output directory and
 * packs the image into a gzipped tar. link gathers the module path and module names from the
 * module dependency helpers. pack writes tar entries with POSIX permissions so executables stay
 * executable. createBundle reuses readRelease and pack to bundle a whole JDK home, naming the file
 * from the release's OS, architecture and version.
 */
package com.install4j.compiler;

import com.install4j.ArchiveInputFilter;
import com.install4j.compiler.build.BundleFileCollector;
import com.install4j.config.ProjectConfig;
import com.install4j.config.settings.JreBundle;
import com.install4j.config.settings.JreModules;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.jdk.JdkResolver;
import com.install4j.jdk.ModuleDependenciesKt;
import com.install4j.launcher2.BuildException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.jetbrains.annotations.NotNull;

/**
 * Generated JRE bundles: the project's JDK release, or the media file's if it overrides it, is
 * located (downloaded by its provider if needed), the runtime of the modules that the JRE Bundles
 * settings select is linked out of its jmods, and that runtime is packed as
 * "platform-version.tar.gz" in the output directory.
 */
public final class JdkJreBuilder {
    private JdkJreBuilder() {
    }

    /**
     * Without resolveExecutable only the release is checked: a JDK provider may then download it
     * only if allowsJdkProvider is set, and no bundle file is written.
     */
    @NotNull
    static ArchiveInputFilter create(MediaSetCompiler compiler, boolean resolveExecutable, boolean allowsJdkProvider) {
        // The JreBundle that the templates resolve supplies the release that is located and named
        // in the error below.
        JreBundle chosen = compiler.getProjectConfig().getTemplates().resolveJreBundle();
        try {
            // The last argument is true only when neither resolveExecutable nor allowsJdkProvider
            // is set.
            JdkResolver.LocatedJdk jdk = JdkResolver.locateJdk(chosen, new JdkResolver(compiler.getLogger(), compiler.getContext()), !resolveExecutable && !allowsJdkProvider);
            if (jdk == null || jdk.getFile() == null) {
                throw new BuildException("The JDK release \"" + chosen.getRelease() + "\" has no jmods directory or is not available.");
            }
            // The directory two levels above the located file is taken as the JDK home, from which
            // release, jmods and bin/jlink are resolved.
            Path home = jdk.getFile().toPath().getParent().getParent();
            Properties release = readRelease(home);
            // The release file quotes its values, so JAVA_VERSION="17.0.2" gives 17.0.2 and a
            // bundle file named with the platform and "-17.0.2.tar.gz"; a missing key gives
            // "unknown".
            String version = release.getProperty("JAVA_VERSION", "unknown").replace("\"", "");
            String platform = compiler.getProject().getCachedDescriptor().getPlatform(true);
            File bundleFile = new File(compiler.getOutputDirectory(), platform + "-" + version + ".tar.gz");
            if (resolveExecutable) {
                // The fresh temporary directory is unique per call, and "image" inside it does not
                // exist yet, so jlink creates it.
                Path image = Files.createTempDirectory(compiler.getOutputDirectory().toPath(), "jre").resolve("image");
                link(compiler, home, image);
                pack(image, bundleFile);
            }
            // The filter is returned with the bundle file, version and platform even when no file
            // was written.
            return new ArchiveInputFilter(bundleFile, version, platform);
        } catch (BuildException | IOException | InterruptedException e) {
            // Build, I/O and interrupt failures all reach the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Links the modules of the project's and the media file's module settings, with those that the
     * runtime, the launchers and the beans need, with the JDK's own jlink, which alone reads its
     * jmods.
     */
    private static void link(MediaSetCompiler compiler, Path home, Path image) throws IOException, InterruptedException, BuildException {
        ProjectConfig projectConfig = compiler.getProjectConfig();
        List<ConfigSection> entries = ModuleDependenciesKt.buildModuleDependencies(
                ModuleDependenciesKt.mergeDependencies(compiler.getProject().getCachedDescriptor(), projectConfig),
                projectConfig.getLaunchers().getItems(), projectConfig, launcher -> new BundleFileCollector(compiler));
        // The JDK's own jmods come first on the module path, then the location of every JmodEntry,
        // all joined with the platform path separator.
        List<String> modulePath = new ArrayList<>(List.of(home.resolve("jmods").toString()));
        for (ConfigSection entry : entries) {
            if (entry instanceof JreModules.JmodEntry jmodEntry) {
                modulePath.add(jmodEntry.resolveLocation(true));
            }
        }
        Process process = new ProcessBuilder(home.resolve("bin").resolve("jlink").toString(),
                "--module-path", String.join(File.pathSeparator, modulePath),
                "--add-modules", String.join(",", ModuleDependenciesKt.findMissingModuleNames(home.toFile(), entries)),
                "--no-header-files", "--no-man-pages", "--output", image.toString())
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps jlink from blocking on a full pipe. Because
        // stderr is merged into it, the failure message carries jlink's own errors.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new BuildException("The JRE bundle could not be linked: " + output.trim());
        }
    }

    /**
     * Packs a JDK home, for a JRE bundle made from the IDE, as "os-arch-version.tar.gz" in the output
     * directory, the names taken from the release file of the JDK.
     */
    public static File createBundle(Path home, File outputDirectory) throws IOException {
        Properties release = readRelease(home);
        // For example, OS_NAME="Linux", OS_ARCH="x86_64" and JAVA_VERSION="21.0.1" give
        // "linux-x86_64-21.0.1.tar.gz". Missing OS keys leave empty parts, as in "--unknown".
        String name = (release.getProperty("OS_NAME", "") + "-" + release.getProperty("OS_ARCH", "") + "-" + release.getProperty("JAVA_VERSION", "unknown"))
                .replace("\"", "").toLowerCase();
        File bundleFile = new File(outputDirectory, name + ".tar.gz");
        pack(home, bundleFile);
        return bundleFile;
    }

    /**
     * The release file of a JDK home: its version, OS and architecture in quotes.
     */
    private static Properties readRelease(Path home) throws IOException {
        Properties release = new Properties();
        try (var in = Files.newInputStream(home.resolve("release"))) {
            release.load(in);
        }
        return release;
    }

    private static void pack(Path home, File bundleFile) throws IOException {
        List<Path> paths;
        // Sorting puts every directory before its contents, because a parent path sorts before its
        // children, and gives the archive a stable order.
        try (Stream<Path> walk = Files.walk(home)) {
            // links whose target is gone, such as lib/src.zip of a system JDK, are left out
            paths = walk.filter(path -> !path.equals(home) && Files.exists(path)).sorted().toList();
        }
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(bundleFile.toPath()));
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            // POSIX long-name mode allows paths longer than the 100 characters a plain tar header
            // holds.
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (Path path : paths) {
                // Names are made relative to the packed root and use forward slashes, so Windows
                // separators never reach the archive.
                TarArchiveEntry entry = new TarArchiveEntry(path, home.relativize(path).toString().replace('\\', '/'));
                // The entries keep the files' permissions, so that bin/java stays executable.
                if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                    int mode = 0;
                    for (PosixFilePermission permission : Files.getPosixFilePermissions(path)) {
                        // PosixFilePermission declares owner read first and others execute last,
                        // so shifting 0400 right by the ordinal gives each bit: rwxr-xr-x becomes
                        // 0755.
                        mode |= 0400 >> permission.ordinal();
                    }
                    // Only the permission bits are replaced; the bits above 0777 that the entry
                    // already carries are kept.
                    entry.setMode(entry.getMode() & ~0777 | mode);
                }
                tar.putArchiveEntry(entry);
                // Directories get a header only, and just regular files are copied in as entry
                // content.
                if (Files.isRegularFile(path)) {
                    Files.copy(path, tar);
                }
                tar.closeArchiveEntry();
            }
        }
    }
}
