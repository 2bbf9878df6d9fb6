/*
 * Serves classes and resources from an in-memory tree, where node names form the path segments and
 * the bytes come from the File behind each FileNode leaf. Every lookup starts at the node given to
 * setTreeNode and moves one child per '/'-separated segment. Listings instead walk the whole
 * subtree and build slash-joined paths in the tree's child order. Until setTreeNode is called,
 * lookups find nothing and listings are empty.
 */
package com.welneria.internal.classpath;

import com.welneria.internal.util.CancelIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

/**
 * Class source backed by a directory node of a file tree rather than by a folder on disk. Child
 * nodes are looked up by their toString(); leaves that are files implement FileNode.
 */
public class ClassSourceTree extends AbstractClassSource {

    /**
     * A tree node that stands for a file on disk.
     */
    public interface FileNode {
        File getFile();
    }

    private TreeNode treeNode;

    public void setTreeNode(TreeNode treeNode) {
        this.treeNode = treeNode;
    }

    public void setPath(File path) {
        setSourcePath(path.getPath());
    }

    public static String[] splitPath(File path) {
        // Separators become '/' before splitting, so "a\b" on Windows gives ["a", "b"]. An
        // absolute "/a/b" gives ["", "a", "b"] with an empty first element.
        return path.getPath().replace(File.separatorChar, '/').split("/");
    }

    public static TreeNode findChild(TreeNode node, String name) {
        for (Enumeration<? extends TreeNode> children = node.children(); children.hasMoreElements();) {
            TreeNode child = children.nextElement();
            // The first child whose toString matches exactly wins; the comparison is
            // case-sensitive.
            if (child.toString().equals(name)) {
                return child;
            }
        }
        return null;
    }

    private TreeNode findNode(String path) {
        TreeNode node = treeNode;
        // For "com/x/A.class", the walk goes from the root node to "com", then to "x", then to
        // "A.class".
        for (String name : path.split("/")) {
            // A segment that was not found leaves null, which ends the walk at the next segment. A
            // miss on the last segment returns findChild's null directly.
            if (node == null) {
                return null;
            }
            node = findChild(node, name);
        }
        return node;
    }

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
        String path = className.replace('.', '/') + ".class";
        // Only a FileNode counts, so a package node that happens to carry the name is not a class.
        return findNode(path) instanceof FileNode ? new ClassEntry(this, path, className) : null;
    }

    @NotNull
    @Override
    public Iterator<ClassEntry> listClasses(boolean classesOnly) {
        return listPaths(classesOnly).stream().map(path -> new ClassEntry(this, path, stripRootPrefix(path, classesOnly))).iterator();
    }

    @Override
    public InputStream openResource(String resourcePath) throws IOException {
        TreeNode node = findNode(resourcePath);
        // Returns null for a missing node, a node that is not a FileNode, a FileNode without a
        // file, and a file that is a directory or gone from disk.
        if (node instanceof FileNode fileNode && fileNode.getFile() != null && fileNode.getFile().isFile()) {
            return new FileInputStream(fileNode.getFile());
        }
        return null;
    }

    @Override
    public void populateTree(DefaultTreeModel model, boolean packagesOnly, CancelIndicator isc) {
        // Tree building always uses the class files only, whatever listClasses is asked for.
        populateTree(listPaths(true), model, packagesOnly, isc);
    }

    private List<String> listPaths(boolean classesOnly) {
        List<String> paths = new ArrayList<>();
        if (treeNode != null) {
            collectPaths(treeNode, "", classesOnly, paths);
        }
        return paths;
    }

    private static void collectPaths(TreeNode node, String prefix, boolean classesOnly, List<String> paths) {
        for (Enumeration<? extends TreeNode> children = node.children(); children.hasMoreElements();) {
            TreeNode child = children.nextElement();
            String path = prefix + child;
            // Any node with children is treated as a folder, even a FileNode. Childless nodes that
            // are not FileNodes, such as empty folders, are skipped.
            if (child.getChildCount() > 0) {
                collectPaths(child, path + "/", classesOnly, paths);
            } else if (child instanceof FileNode && (!classesOnly || path.toLowerCase().endsWith(".class"))) {
                paths.add(path);
            }
        }
    }
}
