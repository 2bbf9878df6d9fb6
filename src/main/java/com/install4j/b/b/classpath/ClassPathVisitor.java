/*
 * visitEntries walks the given list in order and routes Archive, Directory and ScanDirectory
 * entries to abstract callbacks that add to the ClassPath passed along. Entries of other types,
 * such as EnvVar or CompilerVariable, fall through every branch and are ignored, so compiler
 * variables contribute only if the list came from getExpandedEntries(true).
 */
package com.install4j.b.b.classpath;

import com.welneria.internal.classpath.ClassPath;
import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.ConfigSection;

import java.util.List;

/**
 * Walks entries in order and dispatches each kind into one shared ClassPath.
 */
public abstract class ClassPathVisitor {
     public ClassPath visitEntries(ClassPathMode classPathMode, List<ConfigSection> entries) {
         // Overload that starts from a new, empty ClassPath and returns it.
         return visitEntries(classPathMode, entries, new ClassPath());
     }

    public ClassPath visitEntries(ClassPathMode classPathMode, List<ConfigSection> entries, ClassPath unit) {
        for (ConfigSection entry : entries) {
            if (entry instanceof ClassPathList.Archive) {
                ClassPathList.Archive archive = (ClassPathList.Archive) entry;
                visitArchive(archive, unit);
            } else if (entry instanceof ClassPathList.Directory) {
                ClassPathList.Directory directory = (ClassPathList.Directory) entry;
                visitDirectory(directory, unit);
                // In module mode a directory goes to both visitDirectory and
                // visitFailOnErrorEntry, in that order; otherwise only visitDirectory runs for it.
                if (classPathMode == ClassPathMode.MODULE) {
                    visitFailOnErrorEntry(directory, unit);
                }
            } else if (entry instanceof ClassPathList.ScanDirectory) {
                ClassPathList.ScanDirectory scanDirectory = (ClassPathList.ScanDirectory) entry;
                visitFailOnErrorEntry(scanDirectory, unit);
            }
        }
        return unit;
    }

    protected abstract void visitDirectory(ClassPathList.Directory directory, ClassPath context);

    protected abstract void visitFailOnErrorEntry(FailOnErrorEntry entry, ClassPath context);

    protected abstract void visitArchive(ClassPathList.Archive archive, ClassPath context);
}
