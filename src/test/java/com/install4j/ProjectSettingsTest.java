/*
 * Checks project settings through builds run by MediaBuild, a rendered report and an XML round
 * trip. The tests assert four things: an application ID saved once reappears in every built
 * archive, a platform-filtered report drops the other platform's file sets and components, two
 * reproducible builds give identical bytes, and an export path survives a write and read. Builds
 * work inside the JUnit directory dir, and the helpers applicationId and report read back the text
 * the assertions match.
 */
package com.install4j;

import com.install4j.config.ProjectConfig;
import com.install4j.config.component.Component2;
import com.install4j.config.distribution.EntryItem;
import com.install4j.config.distribution.FileEntry;
import com.install4j.config.distribution.Fileset;
import com.install4j.config.jre.JreBundleSource;
import com.install4j.config.launcher2.MsixMedia;
import com.install4j.config.macos.ArchiveType;
import com.install4j.config.macos.MacosFolderArchiveMedia;
import com.install4j.config.macos.MacosMediaBase;
import com.install4j.config.distribution.MountPoint;
import com.install4j.config.distribution.Root;
import com.install4j.config.media.InstallerConfigBase;
import com.install4j.config.media.LinuxInstallerConfig;
import com.install4j.config.media.LinuxRpmMedia;
import com.install4j.config.media.UnixArchiveMedia;
import com.install4j.config.media.WindowsArchiveMedia;
import com.install4j.config.settings.ExportSetting;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.report.ReportOptions;
import com.install4j.runtime.installer.MediaPlatformType;
import com.install4j.steps.MainWindow;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.install4j.MediaBuild.build;
import static com.install4j.MediaBuild.project;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Project settings that the build and the report read under their own names.
 */
class ProjectSettingsTest {
    /**
     * A fresh directory for each test; project and build from MediaBuild work inside it, and
     * applicationId looks for archives in its media folder.
     */
    @TempDir
    Path dir;

    /**
     * Builds the same saved project twice with different release values, which only change the
     * archive names (release=1 gives demo_windows-x64_1.zip), so an equal ID in both shows it
     * comes from the project file rather than from a build.
     */
    @Test
    void aNewProjectSavedOnceKeepsItsApplicationIdAcrossLoadsAndBuilds() throws Exception {
        String project = project(dir, false);
        String saved = ProjectConfig.loadFromPath(project).getTemplates().getApplicationId(false);
        // The saved ID must be four groups of four digits joined by dashes, e.g.
        // 1234-5678-9012-3456; the value itself is the failure message.
        assertTrue(saved.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"), saved);

        build(dir, "-D", "release=1", project);
        build(dir, "-D", "release=2", project);
        assertEquals(saved, applicationId("demo_windows-x64_1.zip"));
        assertEquals(saved, applicationId("demo_windows-x64_2.zip"));
    }

    /**
     * Opens a built zip under dir/media and returns the first applicationId attribute in the
     * demo/.install4j/i4jparams.conf entry; the test fails if the entry text holds no such
     * attribute.
     */
    private String applicationId(String mediaFile) throws Exception {
        try (ZipFile zip = new ZipFile(dir.resolve("media").resolve(mediaFile).toFile())) {
            Matcher matcher = Pattern.compile("applicationId=\"([^\"]*)\"").matcher(new String(zip.getInputStream(zip.getEntry("demo/.install4j/i4jparams.conf")).readAllBytes()));
            assertTrue(matcher.find());
            return matcher.group(1);
        }
    }

    /**
     * Creates a project in memory with one file set, root, mount point, file entry and component
     * per platform, and pairs each set with a media file of the other platform that excludes it.
     */
    @Test
    void theReportForAPlatformListsItsFilesAndComponentsAndTheVariableValues() throws Exception {
        ProjectConfig project = ProjectConfig.createRootElement();
        // A platform override of the compiler variable release; its value 1.2 must show up in the
        // report as release = 1.2.
        PlatformVariable release = project.getTemplates().getCompilerVariables().createPlatformOverride();
        release.setName("release");
        release.setValue("1.2");
        project.getTemplates().getCompilerVariables().getItems().add(release);
        List<Component2> components = new ArrayList<>();
        for (String platform : List.of("windows", "unix")) {
            Fileset fileSet = new Fileset(project, platform + " files");
            project.getFileSettings().addFileSet(fileSet);
            Root root = new Root(project);
            root.setLocation(platform + "root");
            // Everything is linked by ID: the root names the file set, the mount point names the
            // root and the entry names the mount point, which places the entry in that platform's
            // file set.
            root.setFileset(fileSet.getId());
            project.getFileSettings().addRoot(root);
            MountPoint mountPoint = new MountPoint(project);
            mountPoint.setRoot(root.getId());
            project.getFileSettings().addMountPoint(mountPoint);
            FileEntry entry = new FileEntry(project);
            entry.setFile(platform + ".lib");
            entry.setMountPoint(mountPoint.getId());
            project.getFileSettings().addEntry(entry);
            Component2 component = new Component2(project);
            component.setName(platform + " part");
            components.add(component);
            // the media file of the other platform leaves out this file set and component
            InstallerConfigBase other = platform.equals("windows") ? new UnixArchiveMedia(project) : new WindowsArchiveMedia(project);
            EntryItem excluded = new EntryItem(project);
            // A file set is excluded through a media entry whose location is .i4j_fileset_
            // followed by the set's ID; for the windows set this entry goes on the Unix archive
            // media.
            excluded.setLocation(".i4j_fileset_" + fileSet.getId());
            other.getMediaVariables().getEntries().add(excluded);
            other.getExcludedComponents().add(component.getId());
            project.getInstallers().addItem(other);
        }
        // The components are set once after the loop, as a new list holding the two created in it.
        project.getFileSettings().setComponents(new ArrayList<>(components));

        // Filtering by MediaPlatformType.UNIX follows the Unix archive media, which carries the
        // exclusions of the windows file set and component.
        String report = report(project, new ReportOptions(false, MediaPlatformType.UNIX));
        // Absence is checked only in the text before the Component properties heading, where the
        // file and component trees are; the variable value is searched in the whole report.
        String trees = report.substring(0, report.indexOf("Component properties"));
        assertTrue(trees.contains("unix.lib") && trees.contains("unix part"), trees);
        assertFalse(trees.contains("windows.lib") || trees.contains("windows part"), trees);
        assertTrue(report.contains("release = 1.2"), report);
        // Without a platform the report covers both media, so both lib files appear.
        String all = report(project, new ReportOptions(false));
        assertTrue(all.contains("windows.lib") && all.contains("unix.lib"), all);
    }

    /**
     * Writes the report on the Swing event thread inside a MainWindow for the project, whose
     * context writeProject needs; invokeAndWait blocks until the write ends, and the finally
     * disposes the window even if writing throws.
     */
    private static String report(ProjectConfig project, ReportOptions options) throws Exception {
        StringWriter out = new StringWriter();
        SwingUtilities.invokeAndWait(() -> {
            MainWindow window = new MainWindow(project);
            try {
                project.writeProject(new PrintWriter(out), window.getContext(), options);
            } finally {
                window.dispose();
            }
        });
        return out.toString();
    }

    /**
     * Builds an archive project and an installer project twice, at least two seconds apart, with
     * reproducible file settings. Every media file must be byte-identical across the two rounds,
     * and the packed app.jar must keep the time set on it on disk.
     */
    @Test
    void aReproducibleBuildWritesTheSameBytesTwiceAndKeepsTheTimesOfTheFiles() throws Exception {
        // The time stamped on dist/lib/app.jar before building, expected back from the installer's
        // data file at the end.
        FileTime time = FileTime.fromMillis(1_600_000_000_000L);
        List<Path> projects = new ArrayList<>();
        for (boolean installer : List.of(false, true)) { // a zip, a tar.gz archive, RPM, DEB, a macOS dmg and pkg; an installer with its data file and an MSIX package
            // Each project lives in its own subdirectory, dir/false or dir/true, so the two media
            // folders stay apart.
            Path project = Path.of(project(dir.resolve(String.valueOf(installer)), installer));
            ProjectConfig config = ProjectConfig.loadFromPath(project.toString());
            MacosFolderArchiveMedia pkg = new MacosFolderArchiveMedia(config);
            // The APPSTORE archive type makes this the pkg of the two macOS media added below.
            pkg.setArchiveType(ArchiveType.APPSTORE);
            for (InstallerConfigBase media : installer ? List.of(new MsixMedia(config)) : List.of(new LinuxRpmMedia(config), new LinuxInstallerConfig(config), new MacosFolderArchiveMedia(config), pkg)) {
                // No JRE bundle goes into any of the added media.
                media.getCachedDescriptor().setSource(JreBundleSource.NONE);
                if (media instanceof MacosMediaBase) { // an unlicensed build stamps a launcher's app bundle with its evaluation expiry
                    media.getExcludedLaunchers().add(config.getLaunchers().getItems().getFirst().getId());
                }
                config.getInstallers().addItem(media);
            }
            config.createFile(project.toFile());
            // Marks the files element reproducible by editing the saved XML text, inserting the
            // attribute after every occurrence of the files opening tag.
            Files.writeString(project, Files.readString(project).replace("<files ", "<files reproducible=\"true\" "));
            // app.jar lies in dist/lib beside the project file; its time is set only after the
            // project has been rewritten.
            Files.setLastModifiedTime(project.resolveSibling("dist/lib/app.jar"), time);
            projects.add(project);
        }
        List<Map<Path, byte[]>> builds = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(i * 2000); // what is written now carries another time, in the zip format's two-second steps too
            // A TreeMap from path to bytes for this round; both rounds collect the same paths, so
            // the maps can be compared key by key.
            Map<Path, byte[]> files = new TreeMap<>();
            for (Path project : projects) {
                // Each build runs in its project's directory, so its output goes to the sibling
                // media folder that the walk below reads.
                build(project.getParent(), "-n", "-D", "release=1", project.toString());
                try (Stream<Path> media = Files.walk(project.resolveSibling("media"))) {
                    for (Path file : media.filter(Files::isRegularFile).toList()) {
                        files.put(file, Files.readAllBytes(file));
                    }
                }
            }
            builds.add(files);
        }
        // The same files must exist after both rounds, then each file's bytes must match, with the
        // path as the failure message.
        assertEquals(builds.get(0).keySet(), builds.get(1).keySet());
        builds.get(0).forEach((file, bytes) -> assertArrayEquals(bytes, builds.get(1).get(file), file.toString()));
        // projects.get(1) is the installer project; its data file is a zip in the .dat directory.
        // The assertion adds the default zone's offset for that instant to getTime, so the entry
        // must hold the file's time as a UTC clock reading.
        try (ZipFile zip = new ZipFile(projects.get(1).resolveSibling("media/demo_windows-x64_1.dat/demo_windows-x64_1.0.dat").toFile())) {
            // the file's own time, not the time the build started
            assertEquals(time.toMillis(), zip.getEntry("lib/app.jar").getTime() + TimeZone.getDefault().getOffset(time.toMillis()));
        }
    }

    /**
     * Writes an ExportSetting into a bare project element and reads it back; the path goes into
     * the export attribute of a directoryPresets child, and its forward slashes must come back
     * unchanged.
     */
    @Test
    void anExportPathIsWrittenWithSlashesAndReadBack() {
        ExportSetting setting = new ExportSetting();
        setting.setExport("out/setup.exe");
        Element project = new Element("project");
        setting.writeXml(project);
        assertEquals("out/setup.exe", project.getChild("directoryPresets").getAttributeValue("export"));

        ExportSetting read = new ExportSetting();
        read.readXml(project);
        assertEquals("out/setup.exe", read.getExport());
    }
}
