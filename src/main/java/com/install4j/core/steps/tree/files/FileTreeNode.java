package com.install4j.core.steps.tree.files;

import com.welneria.internal.classpath.ClassSourceTree;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.Nullable;

/**
 * A file or directory of the resulting installation. Directories that only come from mount point
 * locations have no file on disk.
 */
public class FileTreeNode extends DefaultMutableTreeNode implements ClassSourceTree.FileNode {
    private final String name;
    @Nullable
    private final File file;

    public FileTreeNode(String name, @Nullable File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    @Override
    @Nullable
    public File getFile() {
        return file;
    }

    /**
     * Returns the node at the '/'-separated relative path, creating missing directories.
     */
    public FileTreeNode getOrCreateDirectory(String path) {
        FileTreeNode node = this;
        for (String name : path.replace('\\', '/').split("/")) {
            if (!name.isEmpty() && !name.equals(".")) {
                node = node.getOrCreateChild(name, null);
            }
        }
        return node;
    }

    /**
     * An existing child of that name is kept, so a later entry does not add the name twice.
     */
    public FileTreeNode getOrCreateChild(String name, @Nullable File file) {
        for (int i = 0; i < getChildCount(); i++) {
            FileTreeNode child = (FileTreeNode)getChildAt(i);
            if (child.getName().equals(name)) {
                return child;
            }
        }
        FileTreeNode child = new FileTreeNode(name, file);
        add(child);
        return child;
    }

    @Override
    public String toString() {
        return name;
    }
}
