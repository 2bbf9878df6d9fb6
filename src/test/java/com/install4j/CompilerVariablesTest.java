package com.install4j;

import com.install4j.config.ProjectConfig;
import com.install4j.config.variable.PlatformVariable;
import com.install4j.runtime.installer.MediaPlatformType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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

    @Test
    void mediaFileAndPlatformValuesReachOnlyTheMediaFileTheyName() throws Exception {
        String project = project(dir, false);
        String windows = mediaId(project, 0);
        String unix = mediaId(project, 1);
        assertEquals(List.of("demo_unix_1", "demo_windows-x64_2.zip"), build(project, "release=1," + windows + ":release=2"));
        assertEquals(List.of("demo_unix_4", "demo_windows-x64_3.zip"), build(project, "windows:release=3,unix:release=4,release=1"));
        // the media file id wins over the platform
        assertEquals(List.of("demo_unix_6", "demo_windows-x64_5.zip"), build(project, "unix:release=5," + unix + ":release=6," + windows + ":release=5"));

        ProjectConfig config = ProjectConfig.loadFromPath(project);
        PlatformVariable release = config.getTemplates().getCompilerVariables().createPlatformOverride();
        release.setName("release");
        release.setValue("7");
        release.setOverridden(MediaPlatformType.WINDOWS, true);
        release.setPlatformValue(MediaPlatformType.WINDOWS, "8");
        config.getTemplates().getCompilerVariables().getItems().add(release);
        config.getInstallers().findItemById(unix).getVariableOverrides().setValue("release", "9");
        config.createFile(new File(project));
        assertEquals(List.of("demo_unix_9", "demo_windows-x64_8.zip"), build(project, null));
        // a media file's own override wins over a -D value without category
        assertEquals(List.of("demo_unix_9", "demo_windows-x64_10.zip"), build(project, "release=10"));
    }

    private List<String> build(String project, String definitions) throws Exception {
        Path media = dir.resolve("media");
        if (Files.exists(media)) {
            try (var files = Files.walk(media)) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(file -> file.toFile().delete());
            }
        }
        if (definitions == null) {
            MediaBuild.build(dir, project);
        } else {
            MediaBuild.build(dir, "-D", definitions, project);
        }
        try (var files = Files.list(media)) {
            return files.map(file -> file.getFileName().toString()).filter(name -> name.startsWith("demo_")).sorted().toList();
        }
    }
}
