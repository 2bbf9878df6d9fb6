/*
 * Holds the distribution layout in memory as a tree. Directory nodes keep their children by name,
 * and file nodes point to a source File on disk. Any node may carry a relative symlink target and
 * a remapped link target. Paths are built by walking parents up to the unnamed root. Lookups split
 * on both slash kinds and resolve "." and ".." within the tree. The root made by createRoot
 * supplies the compiler's logger, which other nodes reach through their parent chain. As a
 * PathEntry.PathResolver, a node lists matching file names in itself and in its ".i4j_external_"
 * children.
 */
package com.install4j.compiler.build;

import com.install4j.compiler.MediaSetCompiler;
import com.install4j.config.distribution.DistributionEntry;
import com.install4j.launcher.Logger;
import com.install4j.b.b.classpath.PathEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.jetbrains.annotations.Nullable;

public abstract class  FileTreeNode implements PathEntry.PathResolver {
    /**
     * Null only for the root.
     */
    private final DirectoryNode parent;
    private final String name;
    /**
     * Extra data attached by callers; nothing in this class reads it.
     */
    private NodeInfo tree;
    @Nullable
    private final String symlinkTarget;
    @Nullable
    private String mappedTarget;

    public abstract File getFile();
    public abstract Collection<FileTreeNode> getChildren();
    public abstract FileTreeNode addEntry(String name, File file, @Nullable String symlinkRemapped);
    public abstract FileTreeNode addEntryPath(String path, File file, @Nullable String symlinkRemapped, boolean createDirs);
    public abstract FileTreeNode getOrCreateDirectory(String path);
    public abstract FileTreeNode addDirectoryEntry(String path, File file, @Nullable String symlinkRemapped);
    public abstract boolean isDirectory();
    public abstract boolean isFile();
    public abstract FileTreeNode getChild(String name);
    public abstract Collection<FileTreeNode> getEntries();
    public abstract void setFile(File file);
    public abstract long getSize();
    protected abstract FileTreeNode findChild(String name);


    /**
     * The root has an empty name and no parent, so getPath leaves it out; it is the only node
     * whose getProgressMonitor does not ask a parent.
     */
    public static FileTreeNode createRoot(final MediaSetCompiler compiler) {
        return new DirectoryNode(null, "", null, null) {
            @Override
            protected Logger getProgressMonitor() {
                return compiler.getLogger();
            }
        };
    }

    private FileTreeNode(DirectoryNode parent, String name, @Nullable String symlinkTarget, @Nullable String mappedTarget) {
        this.parent = parent;
        this.name = name;
        this.symlinkTarget = symlinkTarget;
        this.mappedTarget = mappedTarget;
    }

    protected Logger getProgressMonitor() {
        return parent.getProgressMonitor();
    }

    public FileTreeNode getParent2() {
        return parent;
    }

    public String getName2() {
        return name;
    }

    public NodeInfo getTree() {
        return tree;
    }

    public void setTree(NodeInfo tree) {
        this.tree = tree;
    }

    public String getPath() {
        return getPath('/');
    }

    /**
     * Collects the ancestors below the root, then appends their names from the top down. Example:
     * root, "lib", "ext", "a.jar" gives "lib/ext/a.jar", or "lib\ext\a.jar" with '\\'. A direct
     * child of the root returns its bare name.
     */
    public String getPath(char sep) {
        List<FileTreeNode> parents = new ArrayList<>();
        FileTreeNode cur = this.parent;
        while (cur != null && cur.parent != null) {
            parents.add(cur);
            cur = cur.getParent2();
        }
        if (parents.isEmpty()) {
            return name;
        } else {
            StringBuilder b = new StringBuilder();
            ListIterator<FileTreeNode> iter = parents.listIterator(parents.size());
            while (iter.hasPrevious()) {
                FileTreeNode next = iter.previous();
                b.append(next.getName2());
                b.append(sep);
            }
            b.append(name);
            return b.toString();
        }
    }

    @Nullable
    public String getLinkTarget() {
        return mappedTarget;
    }

    /**
     * The node keeps its own parent reference, so afterwards isAttached returns false for it.
     */
    public void removeFromParent() {
        if (parent != null) {
            parent.entries.remove(name);
        }
    }

    /**
     * Uses identity, so a node that another node with the same name has replaced reports false.
     */
    public boolean isAttached() {
        if (parent != null) {
            return parent.findChild(name) == this;
        } else {
            return true;
        }
    }

    public final FileTreeNode addEntry(String name, File file) {
        return addEntry(name, file, null);
    }

    /**
     * Searches this node first, then each direct child whose name starts with ".i4j_external_".
     * The LinkedHashSet keeps the first occurrence of each name, in order.
     */
    @Override
    public String[] listMatches(String subDir, String prefix, String suffix) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (FileTreeNode child : getExternalChildren()) {
            collectMatches(subDir, prefix, suffix, child, result);
        }
        return result.toArray(new String[0]);
    }

    /**
     * With a subDir, the search starts at that path below child, which may have several segments;
     * a missing subDir adds nothing. Only direct children are checked, and a name must match both
     * prefix and suffix; empty strings accept every name.
     */
    private void collectMatches(String subDir, String prefix, String suffix, FileTreeNode child, LinkedHashSet<String> result) {
        FileTreeNode startNode;
        if (subDir == null) {
            startNode = child;
        } else {
            startNode = child.getChild(subDir);
        }

        if (startNode != null) {
            for (FileTreeNode node : startNode.getChildren()) {
                if (node.getName2().startsWith(prefix) && node.getName2().endsWith(suffix)) {
                    result.add(node.getName2());
                }
            }
        }
    }

    private List<FileTreeNode> getExternalChildren() {
        List<FileTreeNode> result = new ArrayList<>();
        result.add(this);
        for (FileTreeNode node : getEntries()) {
            if (node.getName2().startsWith(".i4j_external_")) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * The parent is compared by identity and the name by value, so a replacement node with the
     * same name under the same directory is equal to the one it replaced. hashCode uses the
     * parent's identity hash to stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileTreeNode)) return false;

        final FileTreeNode treeNode = (FileTreeNode) o;

        if (parent != treeNode.parent) return false;
        if (!name.equals(treeNode.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (parent != null ? System.identityHashCode(parent) : 0);
        result = 31 * result + name.hashCode();
        return result;
    }

    /**
     * A node counts as its own ancestor.
     */
    public boolean hasAncestor(FileTreeNode expectedAncestor) {
        FileTreeNode cur = this;
        while(cur != null) {
            if (cur == expectedAncestor) {
                return true;
            }
            cur = cur.parent;
        }
        return false;
    }


    @Nullable
    public String getSymlinkTarget() {
        return symlinkTarget;
    }

    /**
     * True only when the relative target resolves to a node that exists in the tree; absolute
     * links, or targets that are missing from the tree, count as plain entries.
     */
    public boolean isSymlink() {
        return getSymlinkParent() != null;
    }

    /**
     * The node at the path below this one with links inside the tree followed, or null. A chain
     * of more than 40 links counts as a cycle.
     */
    @Nullable
    public FileTreeNode readSymlinkTarget(String path) {
        FileTreeNode node = getChild(path);
        for (int i = 0; node != null && node.isSymlink(); i++) {
            node = i < 40 ? node.getSymlinkParent() : null;
        }
        return node;
    }

    /**
     * The target is resolved from the containing directory through getChild, so "v2" next to
     * "lib/current" gives "lib/v2", and ".." segments climb the tree.
     */
    private FileTreeNode getSymlinkParent() {
        String linkTarget = symlinkTarget;
        if (linkTarget != null) {
            final FileTreeNode parent = getParent2();
            if (parent instanceof DirectoryNode) {
                FileTreeNode parentTarget = ((DirectoryNode) parent).getChild(linkTarget);
                return parentTarget;
            }
        }
        return null;
    }


    /**
     * Children are kept in a HashMap, so getChildren and getEntries return them in no set order.
     */
    private static class DirectoryNode extends FileTreeNode {
        private final Map<String, FileTreeNode> entries = new HashMap<>();

        public DirectoryNode(DirectoryNode parent, String name, String symlinkTarget, String symlinkRemapped) {
            super(parent, name, symlinkTarget, symlinkRemapped);
        }

        /**
         * Directories add nothing to size totals.
         */
        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public void setFile(File file) {
            throw new UnsupportedOperationException("cannot be called for directories");
        }

        @Override
        public FileTreeNode getChild(String path) {
            return resolvePath(path, false);
        }

        @Override
        public Collection<FileTreeNode> getEntries() {
            return entries.values();
        }

        /**
         * Null, "" and "." give this node; ".." gives the parent, which is null at the root.
         */
        @Override
        protected FileTreeNode findChild(String name) {
            if (name == null || name.isEmpty() || name.equals(".")) {
                return this;
            } else if (name.equals("..")) {
                return getParent2();
            }
            return entries.get(name);
        }

        @Override
        public File getFile() {
            return null;
        }

        @Override
        public Collection<FileTreeNode> getChildren() {
            return entries.values();
        }

        /**
         * A null File makes a plain directory; a directory File also records its relative link
         * target. For a regular file, an existing FileNode with that name is kept when it is the
         * same file on disk. Otherwise it gets a warning plus the new file and, if given, the new
         * target. Any other existing child, including a directory, is replaced by a new FileNode.
         */
        @Override
        public FileTreeNode addEntry(String name, File file, String remappedTarget) {
            if (file == null) {
                return createDirectory(name, (String)null, remappedTarget);
            } else if (file.isDirectory()) {
                return createDirectory(name, readSymlinkTarget(file), remappedTarget);
            } else {
                FileTreeNode childEntry = entries.get(name);
                if (childEntry instanceof FileNode) {
                    if (!isSameFile(file, childEntry.getFile())) {
                        Logger logger = getProgressMonitor();
                        if (logger != null) {
                            logger.warning("The file " + childEntry.getPath() + " was already present in the distribution tree and is overwritten.", "overwrittenFile");
                        }
                        if (remappedTarget != null) {
                            childEntry.mappedTarget = remappedTarget;
                        }
                        childEntry.setFile(file);
                    }
                } else {
                    childEntry = new FileNode(this, name, file, remappedTarget);
                    entries.put(name, childEntry);
                }
                return childEntry;
            }
        }

        /**
         * An IOException, for example for a missing file, counts as "not the same", which leads to
         * the overwrite warning.
         */
        private boolean isSameFile(File file, File childEntryFile) {
            try {
                return file != null && childEntryFile != null && Files.isSameFile(file.toPath(), childEntryFile.toPath());
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * An existing directory is returned unchanged, keeping its original link targets; an
         * existing file with that name is replaced by a directory.
         */
        private FileTreeNode createDirectory(String name, String symlinkTarget, String remappedTarget) {
            if (name.isEmpty() || name.equals(".")) {
                return this;
            } else if (name.equals("..")) {
                return getParent2();
            }
            FileTreeNode childEntry = entries.get(name);
            if (!(childEntry instanceof DirectoryNode)) {
                childEntry = new DirectoryNode(this, name, symlinkTarget, remappedTarget);
                entries.put(name, childEntry);
            }
            return childEntry;
        }

        /**
         * Normalizes backslashes and drops one trailing slash. Example: "lib\ext\a.jar" resolves
         * "lib/ext" as the parent and adds "a.jar". With createDirs false and no such parent, the
         * result is null.
         */
        @Override
        public FileTreeNode addEntryPath(String path, File file, @Nullable String remappedTarget, boolean createDirs) {
            path = path.replace('\\', '/');
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            final int lastSlashIdx = path.lastIndexOf("/");
            FileTreeNode resolvedParent = this;
            if (lastSlashIdx > -1) {
                resolvedParent = resolvePath(path.substring(0, lastSlashIdx), createDirs);
            }
            if (resolvedParent == null) {
                return null;
            }

            final String fileName = path.substring(lastSlashIdx + 1);
            return resolvedParent.addEntry(fileName, file, remappedTarget);
        }

        @Override
        public FileTreeNode getOrCreateDirectory(String path) {
            // A null File makes addEntry create, or return, a directory.
            return addEntryPath(path, null, null, true);
        }

        @Override
        public FileTreeNode addDirectoryEntry(String path, File file, @Nullable String remappedTarget) {
            return addEntryPath(path, file, remappedTarget, true);
        }

        @Override
        public boolean isDirectory()  {
            return true;
        }

        @Override
        public boolean isFile() {
            return false;
        }

        /**
         * StringTokenizer skips empty segments, so "a//b" resolves like "a/b". With createDirs,
         * any missing or non-directory segment is replaced by a directory. A ".." above the root
         * gives null, which ends the walk.
         */
        private FileTreeNode resolvePath(String path, boolean createDirs) {
            FileTreeNode currentNode = this;
            StringTokenizer tok = new StringTokenizer(path, "/\\");
            while(tok.hasMoreTokens() && currentNode != null) {
                String nextEntryName = tok.nextToken();
                final FileTreeNode childEntry = currentNode.findChild(nextEntryName);
                if (createDirs && (childEntry == null || !childEntry.isDirectory())) {
                    currentNode = currentNode.getOrCreateDirectory(nextEntryName);
                } else {
                    currentNode = childEntry;
                }
            }
            return currentNode;
        }
    }

    /**
     * A leaf node; its link target is read from the File when it is built.
     */
    private static final class FileNode extends FileTreeNode {
        private File file;

        public FileNode(DirectoryNode parent, String name, File file, @Nullable String remappedTarget) {
            super(parent, name, readSymlinkTarget(file), remappedTarget);
            this.file = file;
        }

        @Override
        public FileTreeNode getChild(String path) {
            return null;
        }

        @Override
        public Collection<FileTreeNode> getEntries() {
            return Collections.emptySet();
        }

        @Override
        protected FileTreeNode findChild(String name) {
            return null;
        }

        @Override
        public void setFile(File file) {
            this.file = file;
        }

        @Override
        public long getSize() {
            // File.length returns 0 for a file that does not exist.
            return file.length();
        }

        @Override
        public FileTreeNode addEntryPath(String path, File file, String remappedTarget, boolean createDirs) {
            throw new UnsupportedOperationException("files cannot be added to files");
        }

        @Override
        public FileTreeNode getOrCreateDirectory(String path) {
            throw new UnsupportedOperationException("files cannot be added to files");
        }

        @Override
        public FileTreeNode addDirectoryEntry(String path, File file, String remappedTarget) {
            // Always throws, because getOrCreateDirectory does.
            return getOrCreateDirectory(path);
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public Collection<FileTreeNode> getChildren() {
            return Collections.emptyList();
        }

        @Override
        public FileTreeNode addEntry(String name, File file, String remappedTarget) {
            throw new UnsupportedOperationException("files cannot be added to files");
        }

        @Override
        public boolean isDirectory() {
            return false;
        }

        @Override
        public boolean isFile() {
            // Asks the disk, so a node whose File is missing or is a directory returns false here;
            // isDirectory is false for every FileNode.
            return file.isFile();
        }
    }

    /**
     * Marker type for values stored with setTree.
     */
    public interface NodeInfo {}

    public static class StringNodeInfo implements NodeInfo {
        private final String value;

        public StringNodeInfo(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * A string value that also carries the distribution entry it came from.
     */
    public static class ComponentNodeInfo extends StringNodeInfo {
        private final DistributionEntry component;

        public ComponentNodeInfo(String value, DistributionEntry component) {
            super(value);
            this.component = component;
        }

        public DistributionEntry getComponent() {
            return component;
        }
    }

    // returns the relative target of a symbolic link, or null for regular files and absolute links
    public static String readSymlinkTarget(File file) {
        try {
            Path linkPath = file.toPath();
            if (!Files.isSymbolicLink(linkPath)) {
                return null;
            }
            Path target = Files.readSymbolicLink(linkPath);
            if (target == null || target.isAbsolute()) {
                return null;
            }
            // Backslashes are turned into slashes so getSymlinkParent can resolve the target with
            // the tree's own separator. Any failure is printed and treated as "not a link".
            return target.toString().replace('\\', '/');
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}
