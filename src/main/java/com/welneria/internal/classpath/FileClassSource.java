/*
 * Wraps one class file as a source that holds exactly that class. The class name is parsed from
 * the file each time it is needed, and every resource request opens that same file. An unreadable
 * or invalid file makes the source empty.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.util.CancelIndicator;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

import org.jetbrains.annotations.NotNull;

/**
 * Class source backed by a single class file; the class name is read from the file.
 */
public class FileClassSource extends AbstractClassSource {

    public void setPath(String path) {
        setSourcePath(path);
    }

    /**
     * The class name in internal form (with '/'), or null if the file is not a readable class.
     */
    private String readClassName() {
        try {
            // The whole file is parsed on every call; nothing is cached.
            return ClassFileReader.readFromFile(getSourceFile()).getThisClassName();
        } catch (IOException | InvalidByteCodeException e) {
            return null;
        }
    }

    @Override
    protected InputStream getModuleInfoStream() {
        // A single class file has no module-info next to it.
        return null;
    }

    @Override
    public ClassEntry findClass(String className) {
        String name = readClassName();
        // A file declaring com/x/A matches "com.x.A" and gives path "com/x/A.class"; ClassEntry
        // turns the name into "com.x.A".
        return name != null && name.replace('/', '.').equals(className) ? new ClassEntry(this, name + ".class", name) : null;
    }

    @NotNull
    @Override
    public Iterator<ClassEntry> listClasses(boolean classesOnly) {
        String name = readClassName();
        return name == null ? Collections.emptyIterator() : Collections.singletonList(new ClassEntry(this, name + ".class", name)).iterator();
    }

    @Override
    public InputStream openResource(String resourcePath) throws IOException {
        // resourcePath is not consulted; every request opens the same file.
        return new FileInputStream(getSourceFile());
    }

    @Override
    public void populateTree(DefaultTreeModel model, boolean packagesOnly, CancelIndicator isc) {
        String name = readClassName();
        if (name != null) {
            // For "com/x/A", "com" and "x" become package nodes and "A" a class node. Each
            // addTreeNode result is the parent of the next segment.
            String[] bits = name.split("/");
            ClassTreeNode node = (ClassTreeNode)model.getRoot();
            for (int i = 0; i < bits.length; i++) {
                node = addTreeNode(bits[i], node, i < bits.length - 1, model, packagesOnly);
            }
        }
    }
}
