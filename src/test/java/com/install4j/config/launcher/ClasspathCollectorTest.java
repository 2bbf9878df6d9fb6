/*
 * Checks that class path archives given as relative locations are resolved against a project's
 * distribution tree. collect builds a bare project whose file sits in the temporary directory and
 * adds that directory as one distribution entry. It then registers an initialized distribution
 * tree step in the context and lets ClasspathCollector visit one archive per location. The tests
 * compare the collected sources with what exists on disk.
 */
package com.install4j.config.launcher;

import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.config.ProjectConfig;
import com.install4j.config.distribution.DirectoryEntry2;
import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.files.steps.DistributionTreeStep;
import com.install4j.gui.ProjectContext;
import com.welneria.internal.classpath.AbstractClassSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClasspathCollectorTest {

    private static List<AbstractClassSource> collect(Path dist, String... locations) throws IOException {
        ProjectConfig project = new ProjectConfig();
        project.setFile(dist.resolve("project.xml").toFile());
        DirectoryEntry2 entry = new DirectoryEntry2(project);
        entry.setFile(dist.toString());
        project.getFileSettings().addEntry(entry);
        ProjectContext context = new ProjectContext(project);
        DistributionTreeStep step = new DistributionTreeStep(context, true);
        // The collector receives only the context, so the tree step must be initialized and
        // registered there before the archives are visited.
        step.lateInit();
        context.addStep(step, DistributionTreeStep.TITLE);
        List<ConfigSection> archives = new java.util.ArrayList<>();
        for (String location : locations) {
            ClassPathList.Archive archive = new ClassPathList.Archive(project);
            archive.setLocation(location);
            archives.add(archive);
        }
        // The supplier handed to the collector always returns an empty string. Only the collected
        // class sources are returned.
        return new ClasspathCollector(context, () -> "").visitEntries(ClassPathMode.CLASSPATH, archives).getClasses();
    }

    @Test
    void archiveInDistributionTreeIsFound(@TempDir Path dist) throws IOException {
        Files.createDirectories(dist.resolve("lib"));
        File jar = Files.createFile(dist.resolve("lib/app.jar")).toFile();

        List<AbstractClassSource> sources = collect(dist, "lib/app.jar");

        assertEquals(1, sources.size());
        // The source path is the absolute path of the file inside the tree, not the relative
        // location that was given.
        assertEquals(jar.getAbsolutePath(), sources.get(0).getSourcePath());
    }

    @Test
    void archiveMissingFromDistributionTreeIsSkipped(@TempDir Path dist) throws IOException {
        Files.createDirectories(dist.resolve("lib"));

        // A location with no matching file yields no source, and no exception is thrown.
        assertTrue(collect(dist, "lib/missing.jar").isEmpty());
    }
}
