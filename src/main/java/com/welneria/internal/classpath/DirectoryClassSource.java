/*
 * Serves classes and resources from files under the folder returned by getSourceFile, using
 * '/'-separated paths relative to it. Lookups test single files directly; listings walk the whole
 * folder tree.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.util.CancelIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.tree.DefaultTreeModel;

import org.jetbrains.annotations.NotNull;

/**
 * Class source backed by a folder of class files.
 */
public class DirectoryClassSource extends AbstractClassSource {

    @Override
    protected InputStream getModuleInfoStream() {
        try {
            return openResource("module-info.class");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ClassEntry findClass(String className) {
        File dir = getSourceFile();
        String path = className.replace('.', '/') + ".class";
        // The path must name a regular file, so a folder called "A.class" is not found.
        if (dir == null || !new File(dir, path).isFile()) {
            return null;
        }
        return new ClassEntry(this, path, className);
    }

    @NotNull
    @Override
    public Iterator<ClassEntry> listClasses(boolean classesOnly) {
        return listPaths(classesOnly).stream().map(path -> new ClassEntry(this, path, stripRootPrefix(path, classesOnly))).iterator();
    }

    @Override
    public InputStream openResource(String resourcePath) throws IOException {
        File file = new File(getSourceFile(), resourcePath);
        // A missing file gives null rather than an exception, which is how getModuleInfoStream
        // yields null for folders without module-info.
        return file.isFile() ? new FileInputStream(file) : null;
    }

    @Override
    public void populateTree(DefaultTreeModel model, boolean packagesOnly, CancelIndicator isc) {
        populateTree(listPaths(true), model, packagesOnly, isc);
    }

    private List<String> listPaths(boolean classesOnly) {
        File dir = getSourceFile();
        // A missing source, or one that is not a folder, yields no classes instead of an error.
        if (dir == null || !dir.isDirectory()) {
            return List.of();
        }
        Path root = dir.toPath();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(p -> !classesOnly || p.toLowerCase().endsWith(".class"))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            // An IOException while walking discards everything found so far.
            return List.of();
        }
    }
}
