/*
 * Turns classpath entries into class sources by finding each entry in a filtered copy of the
 * project's distribution file tree, not on disk. visitEntries first brings that copy up to date
 * and then hands off to the base visitor. This class overrides the base visitor's callbacks for
 * archives, directories and fail-on-error entries. Each callback resolves the entry's location,
 * looks it up with findNode, and adds a JarClassSource or ClassSourceTree to the collector only
 * when a node is found; entries outside the distribution tree are dropped without error. The tree
 * model and the last seen distribution timestamp are the state shared between calls.
 */
package com.install4j.config.launcher;

import com.welneria.internal.classpath.ClassSourceTree;
import com.welneria.internal.classpath.ClassPath;
import com.welneria.internal.classpath.JarClassSource;
import com.install4j.gui.ProjectContext;
import com.install4j.files.steps.DistributionTreeStep;
import com.install4j.core.steps.distribution.model.DistributionTree;
import com.install4j.core.steps.tree.files.FileTreeModel;
import com.install4j.core.steps.tree.files.FileTreeNode;
import com.install4j.core.steps.tree.files.FileTreeRoot;
import com.install4j.core.steps.tree.nodes.ProjectTreeNode;
import com.install4j.dsl.annotations.ClassPathMode;
import com.install4j.dsl.annotations.ConfigSection;
import com.install4j.b.b.classpath.ClassPathList;
import com.install4j.b.b.classpath.ClassPathVisitor;
import com.install4j.b.b.classpath.FailOnErrorEntry;
import com.install4j.launcher2.LauncherFiles;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.io.File;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.Nullable;

public class ClasspathCollector extends ClassPathVisitor {
    /**
     * Only files with these extensions pass the filter that refreshTree applies to the tree.
     */
    private static final String[] EXTENSIONS = new String[] { "class", "jar", "zip" };

    private ProjectContext context;
    private FileTreeModel tree;
    private Supplier<String> rootNameSupplier;
    /**
     * Timestamp of the distribution tree last copied into tree; starting at Long.MIN_VALUE makes
     * the first refresh populate for any larger timestamp.
     */
    private long lastVersion = Long.MIN_VALUE;
    private FileFilter fileFilter;

    public ClasspathCollector(ProjectContext context, Supplier<String> rootNameSupplier) {
        this.context = context;
        this.tree = new FileTreeModel(context, null, true, false);
        this.rootNameSupplier = rootNameSupplier;
        this.fileFilter = new MultiFileFilter(EXTENSIONS, "");
    }

    @Override
    public ClassPath visitEntries(ClassPathMode mode, List<ConfigSection> knownSections) {
        // The refresh must come before the base visit, or the lookups in the callbacks would
        // search a stale or never-populated tree.
        refreshTree();
        return super.visitEntries(mode, knownSections);
    }

    @Override
    protected void visitArchive(ClassPathList.Archive archive, ClassPath classSourceCollector) {
        String absoluteArchiveLocation = archive.resolveLocation(false);

        // The lookup runs against the distribution tree, so an archive that is not placed in the
        // distribution yields no class source.
        FileTreeNode resolved = findNode(new File(absoluteArchiveLocation));

        if (resolved != null) {
            JarClassSource archiveClassSource = new JarClassSource();
            // The recorded path comes from the matched node's file, resolved against the project
            // base directory, not from the raw entry location.
            archiveClassSource.setSourcePath(LauncherFiles.resolveFile(resolved.getFile().getPath(), context.getBaseDirectory()).getPath());
            classSourceCollector.add(archiveClassSource);
        }
    }

    @Override
    protected void visitDirectory(ClassPathList.Directory directory, ClassPath classSourceCollector) {
        String absoluteDirectoryLocation = directory.resolveLocation(false);
        FileTreeNode resolved = findNode(new File(absoluteDirectoryLocation));

        if (resolved != null) {
            ClassSourceTree classSourceTree = new ClassSourceTree();
            // The node itself identifies the directory; the path set next is the resolved base
            // directory for every entry.
            classSourceTree.setTreeNode(resolved);
            classSourceTree.setPath(LauncherFiles.resolveFile(".", context.getBaseDirectory()));
            classSourceCollector.add(classSourceTree);
        }
    }

    @Override
    protected void visitFailOnErrorEntry(FailOnErrorEntry entry, ClassPath classSourceCollector) {
        String absoluteWildcardLocation = entry.resolveLocation(false);
        FileTreeNode resolved = findNode(new File(absoluteWildcardLocation));

        if (resolved != null) {
            // Only direct children are examined, and subdirectories are skipped without being
            // descended into. The extension test is case-insensitive, so LIB.JAR and a.zip are
            // added while a.class is not.
            for (int i=0, n=resolved.getChildCount(); i<n; i++) {
                File archive = ((FileTreeNode) resolved.getChildAt(i)).getFile();
                String fileName = archive.getName().toLowerCase();
                if (!archive.isDirectory() && (fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
                    JarClassSource archiveClassSource = new JarClassSource();
                    archiveClassSource.setSourcePath(LauncherFiles.resolveFile(archive.getPath(), context.getBaseDirectory()).getPath());
                    classSourceCollector.add(archiveClassSource);
                }
            }
        }
    }

    /**
     * Resolves a path to a tree node or returns null. The path "." maps to the first child of the
     * root's first child, which requires the root to have at least one child that has a child.
     */
    private FileTreeNode findNode(File path) {
        FileTreeNode root = (FileTreeNode) tree.getRoot();
        if (path.getPath().equals(".")) {
            return (FileTreeNode) root.getChildAt(0).getChildAt(0);
        } else {
            // Search from the root, then the preferred named root, then the unnamed root, then any root
            FileTreeNode topLevelAncestor = findNodeFrom(path, root);
            // Read on every lookup, so a changed preferred root name takes effect without
            // rebuilding the tree.
            String rootName = rootNameSupplier.get();
            if (topLevelAncestor == null) {
                topLevelAncestor = findTopLevelNode(path, rootName);
            }
            // When the preferred name is empty, the previous step already searched roots named "",
            // so this step is skipped.
            if (topLevelAncestor == null && !rootName.isEmpty()) {
                topLevelAncestor = findTopLevelNode(path, "");
            }
            if (topLevelAncestor == null) {
                topLevelAncestor = findTopLevelNode(path, null);
            }
            return topLevelAncestor;
        }
    }

    /**
     * Scans the root's FileTreeRoot children and searches from each one's first child. With a
     * name, only the first root of that name is tried, and the loop stops there even on a miss.
     * With null, every root is tried in order and the first hit wins.
     */
    private FileTreeNode findTopLevelNode(File path, @Nullable String rootName) {
        for (Enumeration childEnumeration = ((FileTreeNode)tree.getRoot()).children(); childEnumeration.hasMoreElements();) {
            Object nextElement = childEnumeration.nextElement();
            if (nextElement instanceof FileTreeRoot) {
                FileTreeRoot fileTreeRoot = (FileTreeRoot) nextElement;
                if (rootName == null || fileTreeRoot.getName().equals(rootName)) {
                    FileTreeNode topLevelAncestor = findNodeFrom(path, (FileTreeNode) fileTreeRoot.getChildAt(0));
                    if (topLevelAncestor != null) {
                        return topLevelAncestor;
                    } else if (rootName != null) {
                        break;
                    }
                }
            }
        }
        return null;
    }

    private FileTreeNode findNodeFrom(File path, FileTreeNode startNode) {
        FileTreeNode currentNode = startNode;

        // Walks down one path component per level. An empty component list returns startNode
        // itself, and any missing component ends the walk with null.
        String[] relativeNames = ClassSourceTree.splitPath(path);
        for (String relativeName : relativeNames) {
            currentNode = (FileTreeNode)ClassSourceTree.findChild(currentNode, relativeName);
            if (currentNode == null) {
                return null;
            }
        }
        return currentNode;
    }

    /**
     * Repopulates the tree only when the distribution tree's timestamp has advanced: with last 5
     * and now 7 it repopulates, and with 7 again it does nothing.
     */
    private void refreshTree() {
        DistributionTree distributionTree = context.getStep(DistributionTreeStep.class).getTree();
        long timestamp = distributionTree.getTimestamp();
        if (lastVersion < timestamp) {
            ProjectTreeNode rootNode = (ProjectTreeNode) distributionTree.getTreeModel().getRoot();
            // The filter is set before populate so that the new contents are filtered with it.
            tree.setFileFilter(fileFilter);
            tree.populate(rootNode, false, null, true);
            lastVersion = timestamp;
        }
    }
}
