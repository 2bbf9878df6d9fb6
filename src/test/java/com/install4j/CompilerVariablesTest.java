/*
 * Builds a project with two media files through MediaBuild, passes different -D compiler variable
 * definitions, and checks which release value ends up in each media file name. The build helper
 * empties the media folder, runs the build, keeps the build output in the log field and returns
 * the sorted names that start with demo_. Project edits are saved back into the same project file,
 * so each later build sees every change written before it. The first test's last checks read the
 * log and output.txt left by the build just before them.
 */
package com.install4j;

import com.install4j.config.ProjectConfig;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.runtime.installer.MediaPlatformType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.install4j.MediaBuild.mediaId;
import static com.install4j.MediaBuild.project;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Compiler variables in the names of a Windows archive and a Unix archive, see MediaBuild; the
 * version is ${compiler:release}.
 */
class CompilerVariablesTest {
    @TempDir
    Path dir;
    /**
     * Output of the most recent build; build sets it and the assertions after that build read it.
     */
    private String log;

    @Test
    void mediaFileAndPlatformValuesReachOnlyTheMediaFileTheyName() throws Exception {
        String project = project(dir, false);
        // Index 0 is the Windows archive and index 1 the Unix archive, as the expected names pair
        // them.
        String windows = mediaId(project, 0);
        String unix = mediaId(project, 1);
        // A bare release=1 applies to both media files, and the Windows id's value 2 replaces it
        // only there, so Unix keeps 1.
        assertEquals(List.of("demo_unix_1", "demo_windows-x64_2.zip"), build(project, "release=1," + windows + ":release=2"));
        // Platform-prefixed values 3 and 4 beat the bare release=1 even though it comes after them
        // in the list.
        assertEquals(List.of("demo_unix_4", "demo_windows-x64_3.zip"), build(project, "windows:release=3,unix:release=4,release=1"));
        // the media file id wins over the platform
        assertEquals(List.of("demo_unix_6", "demo_windows-x64_5.zip"), build(project, "unix:release=5," + unix + ":release=6," + windows + ":release=5"));

        // Adds a project-level release variable of 7 with a Windows platform value of 8, and gives
        // the Unix media file its own override of 9.
        ProjectConfig config = ProjectConfig.loadFromPath(project);
        PlatformVariable release = config.getTemplates().getCompilerVariables().createPlatformOverride();
        release.setName("release");
        release.setValue("7");
        release.setOverridden(MediaPlatformType.WINDOWS, true);
        release.setPlatformValue(MediaPlatformType.WINDOWS, "8");
        config.getTemplates().getCompilerVariables().getItems().add(release);
        config.getInstallers().findItemById(unix).getVariableOverrides().setValue("release", "9");
        // Renames each media file to its element name plus the variable, so output.txt and the log
        // show the resolved name.
        config.getInstallers().getItems().forEach(media -> media.setName(media.getElementName() + " ${compiler:release}"));
        config.createFile(new File(project));
        // With no -D, Windows gets its platform value 8 and Unix its own override 9, so the
        // default 7 appears in neither name.
        assertEquals(List.of("demo_unix_9", "demo_windows-x64_8.zip"), build(project, null));
        // a media file's own override wins over a -D value without category
        assertEquals(List.of("demo_unix_9", "demo_windows-x64_10.zip"), build(project, "release=10"));

        // the names in the log and in output.txt, as each media file resolves them
        assertEquals(List.of("demo_unix_11", "demo_windows-x64_8.zip"), build(project, "unix:release=11"));
        // Collects every name quoted after "media file" in the log; a set ignores repeats when one
        // file is named several times.
        assertEquals(Set.of("windowsArchive 8", "unixArchive 11"), Pattern.compile("media file '([^']*)'").matcher(log).results().map(name -> name.group(1)).collect(Collectors.toSet()), log);
        assertEquals(List.of("windowsArchive 8", "unixArchive 11"), mediaNames());
    }

    @Test
    void theLanguageIdIsTheLanguageOfTheMediaFile() throws Exception {
        String project = project(dir, false);
        ProjectConfig config = ProjectConfig.loadFromPath(project);
        // sys.languageId is resolved per media file, and here both resolve to en.
        config.getInstallers().getItems().forEach(media -> media.setName(media.getElementName() + " ${compiler:sys.languageId}"));
        config.createFile(new File(project));
        build(project, null);
        assertEquals(List.of("windowsArchive en", "unixArchive en"), mediaNames());
    }

    // the media file names in output.txt, as each media file resolves them
    private List<String> mediaNames() throws Exception {
        // The first two lines of output.txt are skipped; the third tab-separated column holds the
        // resolved name.
        return Files.readAllLines(dir.resolve("media/output.txt")).stream().skip(2).map(line -> line.split("\t")[2]).toList();
    }

    private List<String> build(String project, String definitions) throws Exception {
        Path media = dir.resolve("media");
        if (Files.exists(media)) {
            try (var files = Files.walk(media)) {
                // Reverse sorting puts children before their parents, so each folder is empty when
                // it is deleted and no files from an earlier build stay behind.
                files.sorted((a, b) -> b.compareTo(a)).forEach(file -> file.toFile().delete());
            }
        }
        // The definitions go in as a single -D argument; null means no -D is passed.
        if (definitions == null) {
            log = MediaBuild.build(dir, project);
        } else {
            log = MediaBuild.build(dir, "-D", definitions, project);
        }
        try (var files = Files.list(media)) {
            // Only names starting with demo_ count, and sorting makes the order independent of the
            // file system, which is why the unix name comes first.
            return files.map(file -> file.getFileName().toString()).filter(name -> name.startsWith("demo_")).sorted().toList();
        }
    }
}
