/*
 * Small helpers for the build: joining and trimming archive path strings, writing link description
 * files as build temp files, and running an entry processor on a single tree node.
 */
package com.install4j.compiler.build;

import com.install4j.archive.ArchiveBuilder;
import com.install4j.archive.ArchiveEntry2;
import com.install4j.compiler.build.temp.TempFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jetbrains.annotations.Nullable;

/**
 * Archive path helpers for the build.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /**
     * E.g. ("lib", "a.jar", '\\') gives "lib\a.jar" and ("", "a.jar", '\\') gives "a.jar".
     */
    public static String joinPath(String path, String name, char separator) {
        // An empty path means the root, so no leading separator is added.
        return path.isEmpty() ? name : path + separator + name;
    }

    /**
     * E.g. ("lib/a.i4jlnk", ".i4jlnk") gives "lib/a"; a path without the suffix stays as it is.
     */
    public static String removeSuffix(String path, String suffix) {
        return path.endsWith(suffix) ? path.substring(0, path.length() - suffix.length()) : path;
    }

    /**
     * Writes a link description file (".i4jlnk" entry): the link type on the first line, the
     * target, if any, on the second. It takes the time stamp of what it stands for.
     */
    public static File createTimestampedFile(int type, @Nullable String target, long modificationTime, File dir) throws IOException {
        // The file is registered with TempFiles, so TempFiles.cleanUp deletes it. createTempFile
        // puts a generated part between "link" and ".i4jlnk" in its name.
        File file = TempFiles.create("link", ".i4jlnk", dir);
        // Type 2 with target "../lib" gives "2\n../lib\n"; a null target gives just "2\n".
        Files.writeString(file.toPath(), type + "\n" + (target == null ? "" : target + "\n"), StandardCharsets.UTF_8);
        // The boolean result of setLastModified is not checked.
        file.setLastModified(modificationTime);
        return file;
    }

    /**
     * Runs the entry processor on a node's file with the given mode; a file the processor
     * replaces (e.g. a signed copy) replaces the node's file.
     */
    public static void applyPermissions(ArchiveBuilder.EntryProcessor processor, FileTreeNode node, int mode) throws IOException {
        ArchiveEntry2 entry = new ArchiveEntry2(node.getPath(), mode, node.getFile());
        // Unlike FileTreeWriter.processTree, the node itself is handed to the processor.
        processor.process(entry, node);
        // This is an identity comparison, as in FileTreeWriter.processTree.
        if (entry.getFile() != node.getFile()) {
            node.setFile(entry.getFile());
        }
    }
}
