/*
 * Base for a class path element: it holds its path, reads its module name from module-info.class
 * with ASM, and builds a tree of packages and classes. Subclasses gather their entry paths and
 * pass them to the protected populateTree. That method splits each path into segments and calls
 * addTreeNode for each one, so shared packages reuse a single node and children stay sorted with
 * packages before classes.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.util.CancelIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A jar or folder that classes are looked up in. Entry names use '/' and are shown without the
 * ".class" suffix.
 */
public abstract class AbstractClassSource {
    private String sourcePath;

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public File getSourceFile() {
        // Null while no path is set; getSourceName then gives "".
        return sourcePath == null ? null : new File(sourcePath);
    }

    @NotNull
    public String getSourceName() {
        File file = getSourceFile();
        return file == null ? "" : file.getName();
    }

    protected abstract InputStream getModuleInfoStream();

    /**
     * The module name declared in the source's module-info.class, or "" if it has none.
     */
    @NotNull
    public String getModuleName() {
        // A one-element array, because the anonymous visitor cannot assign a local variable.
        String[] moduleName = {""};
        try (InputStream in = getModuleInfoStream()) {
            if (in != null) {
                // SKIP_CODE keeps ASM from parsing method bodies, since only the module attribute
                // matters here; a descriptor without one leaves "".
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public ModuleVisitor visitModule(String name, int access, String version) {
                        moduleName[0] = name;
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
        } catch (IOException e) {
            // no readable module descriptor
        }
        return moduleName[0];
    }

    public abstract ClassEntry findClass(String className);

    @NotNull
    public abstract Iterator<ClassEntry> listClasses(boolean classesOnly);

    public abstract InputStream openResource(String resourcePath) throws IOException;

    public abstract void populateTree(DefaultTreeModel model, boolean packagesOnly, CancelIndicator isc);

    public void close() {
    }

    /**
     * Adds the given class file paths to the tree, one node a path segment.
     */
    protected void populateTree(List<String> paths, DefaultTreeModel model, boolean packagesOnly, CancelIndicator isc) {
        for (String path : paths) {
            // Cancelation is checked once per path, so a canceled run leaves a partly built tree.
            if (isc != null && isc.isCanceled()) {
                return;
            }
            // "com/foo/Bar.class" becomes ["com", "foo", "Bar"]; every segment but the last is a
            // package.
            String[] bits = stripRootPrefix(path, true).split("/");
            ClassTreeNode node = (ClassTreeNode)model.getRoot();
            for (int i = 0; i < bits.length; i++) {
                node = addTreeNode(bits[i], node, i < bits.length - 1, model, packagesOnly);
            }
        }
    }

    protected String stripRootPrefix(String path, boolean classesOnly) {
        // With classesOnly, only a trailing ".class" of 6 characters is removed; other paths pass
        // unchanged.
        return classesOnly && path.endsWith(".class") ? path.substring(0, path.length() - 6) : path;
    }

    /**
     * Returns the child of parent with the given name, inserting it in sorted order (packages
     * first) if it is missing. With packagesOnly, classes are not added and parent is returned.
     */
    protected ClassTreeNode addTreeNode(String name, ClassTreeNode parent, boolean isPackage, DefaultTreeModel model, boolean packagesOnly) {
        if (packagesOnly && !isPackage) {
            return parent;
        }
        // Finds the insert position. Example: with children [package a, package c, class B],
        // adding package b stops at c and inserts at index 1, while adding class A skips both
        // packages and stops at B, index 2.
        int index = 0;
        for (; index < parent.getChildCount(); index++) {
            ClassTreeNode child = (ClassTreeNode)parent.getChildAt(index);
            if (child.isPackage() == isPackage) {
                int cmp = child.getName().compareTo(name);
                if (cmp == 0) {
                    return child;
                } else if (cmp > 0) {
                    break;
                }
            } else if (!isPackage && child.isPackage()) {
                // A class sorts after all packages, so packages are skipped.
                continue;
            } else {
                // A package goes before the first class.
                break;
            }
        }
        ClassTreeNode node = new ClassTreeNode(name, isPackage);
        // insertNodeInto notifies the model's listeners, so a tree that is shown updates.
        model.insertNodeInto(node, parent, index);
        return node;
    }
}
